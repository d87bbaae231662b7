/*
 * Turns a flow of nullable strings into a flow of strings: each collect runs the source through a
 * NonNullStringFilterCollector, which drops nulls.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonNullStringFilterFlow(
    private val source: Flow<String?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(NonNullStringFilterCollector(collector))
    }
}
