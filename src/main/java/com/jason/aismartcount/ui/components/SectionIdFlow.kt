/*
 * Turns a flow of section indices into a flow of section ids by collecting the source through
 * SectionIdCollector.
 */
package com.jason.aismartcount.ui.components

import com.jason.aismartcount.data.model.MaterialNamedGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SectionIdFlow(
    private val flow: Flow<Int>,
    private val allSections: List<MaterialNamedGroup>
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each index is looked up in allSections as it arrives, so out-of-range indices come
        // through as null.
        flow.collect(SectionIdCollector(collector, allSections))
    }
}
