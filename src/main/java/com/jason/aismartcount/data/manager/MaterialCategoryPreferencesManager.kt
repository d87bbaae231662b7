/*
 * Persists, per category id, whether each material category is visible and its display position in
 * the "category_prefs" DataStore. The save methods write keys "category_visible_<id>" and
 * "category_order_<id>", and applyPreferences reads the same keys back onto a fresh list and sorts
 * it. On an empty store it seeds every category as visible in list order.
 */
package com.jason.aismartcount.data.manager

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.jason.aismartcount.data.model.MaterialCategory

import kotlinx.coroutines.flow.first

/** 材料种类偏好设置管理器 管理用户的材料种类显示偏好（显示/隐藏、排序） 使用DataStore进行数据持久化 */
class MaterialCategoryPreferencesManager(private val context: Context) {

    companion object {
        // 独立的 DataStore 文件，进程内共享同一实例
        private val Context.dataStore: DataStore<Preferences> by
                preferencesDataStore(name = "category_prefs")
    }

    private val dataStore = context.dataStore

    /** 保存材料种类的显示状态 */
    suspend fun saveCategoryVisibility(categories: List<MaterialCategory>) {
        // Categories that share an id write the same key, so the last one in the list wins.
        dataStore.edit { preferences ->
            categories.forEach { category ->
                preferences[
                        booleanPreferencesKey(
                                "category_visible_${category.id}"
                        )] = category.isVisible
            }
        }
    }

    /** 保存材料种类的显示顺序 */
    suspend fun saveCategoryDisplayOrder(categories: List<MaterialCategory>) {
        // The stored order is the list index, so [B, A] stores B as 0 and A as 1.
        dataStore.edit { preferences ->
            categories.forEachIndexed { index, category ->
                preferences[
                        intPreferencesKey(
                                "category_order_${category.id}"
                        )] = index
            }
        }
    }

    /** 保存显示状态与顺序（列表中的位置）；成功时为 true */
    suspend fun saveCategoryPreferences(categories: List<MaterialCategory>): Boolean =
            runCatching {
                // These are two separate edits, so if the order write throws, the visibility
                // values are already saved and the result is false.
                saveCategoryVisibility(categories)
                saveCategoryDisplayOrder(categories)
            }.isSuccess

    /** 将偏好设置应用到材料种类列表 首次安装时，所有材料种类默认可见并按原顺序排列 */
    suspend fun applyPreferences(
            categories: List<MaterialCategory>
    ): List<MaterialCategory> {
        // Takes a single snapshot of the stored values, and all lookups below read this snapshot.
        val preferences = dataStore.data.first()

        // 检查是否首次安装（DataStore中没有保存过任何偏好设置）
        val isFirstInstall = preferences.asMap().isEmpty()

        // 首次安装时写入默认值：全部可见，顺序为列表原顺序
        if (isFirstInstall) {
            dataStore.edit { prefs ->
                categories.forEachIndexed { index, category ->
                    prefs[
                            booleanPreferencesKey(
                                    "category_visible_${category.id}"
                            )] = true
                    prefs[
                            intPreferencesKey(
                                    "category_order_${category.id}"
                            )] = index
                }
            }
            // Callers get the seeded values directly, without re-reading the store.
            return categories.mapIndexed { index, category ->
                category.copy(isVisible = true, displayOrder = index)
            }
        }

        return categories
                .mapIndexed { index, category ->
                    val visibleKey =
                            booleanPreferencesKey(
                                    "category_visible_${category.id}"
                            )
                    val orderKey = intPreferencesKey("category_order_${category.id}")

                    // 使用用户之前的设置，缺失时使用默认值
                    val isVisible = preferences[visibleKey] ?: category.isVisible
                    // An id with no stored order falls back to its current index. Example: stored
                    // A=1 and B=0, plus a new C at index 2, sorts to B, A, C. A fallback index can
                    // tie with a stored value, and sortedBy keeps such ties in input order.
                    val displayOrder = preferences[orderKey] ?: index

                    category.copy(isVisible = isVisible, displayOrder = displayOrder)
                }
                .sortedBy { it.displayOrder }
    }
}
