/*
 * Presents a nullable-string flow as a non-null one by collecting the source through
 * NonNullIdCollector.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NonNullIdFlow(
    private val flow: Flow<String?>
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // A null upstream value ends collection with an exception.
        flow.collect(NonNullIdCollector(collector))
    }
}
