/*
 * Pins MaterialSearchEngine's matching and ranking on a fixed list of nine categories. It covers
 * query normalisation, the order of direct matches and the fallback similar results. Display order
 * breaks ties within a tier, so frame at −1 sorts ahead of circle at 0. The manual-count category
 * is in the list so the similar-results test can show that it is never offered.
 */
package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.manualCountCategory
import org.junit.Assert.assertEquals
import org.junit.Test

class MaterialSearchEngineTest {
    /**
     * The third constructor argument is left empty. Only the fields the tests use are named.
     */
    private fun category(id: String, name: String, order: Int, group: String, keywords: List<String> = emptyList(), related: List<String> = emptyList()) =
        MaterialCategory(id, name, "", displayOrder = order, groupName = group, searchKeywords = keywords, relatedCategoryIds = related)

    private val list = listOf(
        category("circle", "钢管", 0, "管材", listOf("脚手架管", "管子"), listOf("square")),
        category("square", "方管", 1, "管材", listOf("方钢")),
        category("steel", "钢筋", 2, "管材", listOf("螺纹钢")),
        category("plastic", "PVC 塑料管", 3, "管材", listOf("水管")),
        category("angle", "角钢", 4, "管材", listOf("角铁")),
        category("stick", "竹签", 8, "竹木", listOf("签子")),
        category("wood", "方木", 9, "竹木", related = listOf("stick")),
        category("frame", "钢管架", -1, "管材"),
        manualCountCategory(groupName = "管材"),
    )

    private fun ids(result: List<MaterialCategory>) = result.map { it.id }

    @Test
    fun queriesAreComparedWithoutCaseSpacesPunctuationOrFullWidthForms() {
        // Full-width letters fold to lower-case ASCII, and the spaces and the middle dot are
        // removed.
        assertEquals("pvc塑料管", MaterialSearchEngine.normalize(" ＰＶＣ 塑料·管 "))
        assertEquals(listOf("plastic"), ids(MaterialSearchEngine.directResults("ｐｖｃ", list)))
        // A query made only of a space and a full-width comma normalises to nothing and matches no
        // category.
        assertEquals(emptyList<String>(), ids(MaterialSearchEngine.directResults(" ，", list)))
    }

    @Test
    fun nameMatchesRankBeforeKeywordMatchesAndTextNamingAMaterialComesLast() {
        // Name prefix, then name containing the query, then keyword; ties by display order.
        assertEquals(listOf("frame", "circle", "steel", "angle", "square"), ids(MaterialSearchEngine.directResults("钢", list)))
        // The exact name wins over a prefix even against display order.
        assertEquals(listOf("circle", "frame"), ids(MaterialSearchEngine.directResults("钢管", list)))
        // 脚手架 is only a prefix of circle's keyword 脚手架管, yet circle is the one match.
        assertEquals(listOf("circle"), ids(MaterialSearchEngine.directResults("脚手架", list)))
        // Here the query contains steel's name 钢筋 and circle's keyword 脚手架管. The name hit ranks
        // first.
        assertEquals(listOf("steel", "circle"), ids(MaterialSearchEngine.directResults("镀锌钢筋和脚手架管", list)))
    }

    @Test
    fun similarResultsComeFromRelatedGroupAndSharedCharactersNeverManualCount() {
        val direct = MaterialSearchEngine.directResults("方木", list)
        // wood is the direct match, so its related stick leads the similar results.
        assertEquals(listOf("stick"), ids(MaterialSearchEngine.similarResults("方木", list, direct)).take(1))
        // A group name: its materials in display order.
        assertEquals(listOf("stick", "wood"), ids(MaterialSearchEngine.similarResults("竹木类", list, emptyList())).take(2))
        // No match at all: materials sharing characters, the most shared first, each followed by
        // its related ones; at most six, never manual count.
        assertEquals(
            listOf("plastic", "frame", "circle", "square", "steel", "angle"),
            ids(MaterialSearchEngine.similarResults("钢料塑", list, emptyList()))
        )
    }
}
