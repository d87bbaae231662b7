/*
 * Maps each emitted index to the id of the section at that position and passes it downstream.
 */
package com.jason.aismartcount.ui.components

import com.jason.aismartcount.data.model.MaterialNamedGroup
import kotlinx.coroutines.flow.FlowCollector

internal class SectionIdCollector(
    private val downstream: FlowCollector<String?>,
    private val allSections: List<MaterialNamedGroup>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // An index outside allSections, for example 5 in a three-item list, yields null.
        downstream.emit(allSections.getOrNull(value)?.id)
    }
}
