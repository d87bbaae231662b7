/*
 * Wraps an int flow so that each collection re-collects the source through a
 * NonNegativeFilterCollector, and collectors receive only non-negative values.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonNegativeFilterFlow(
    private val source: Flow<Int>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(NonNegativeFilterCollector(collector))
    }
}
