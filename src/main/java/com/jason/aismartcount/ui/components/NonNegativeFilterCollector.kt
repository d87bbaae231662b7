/*
 * Passes only values of zero or above on to the downstream collector and silently drops negative
 * numbers.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class NonNegativeFilterCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= 0) {
            downstream.emit(value)
        }
    }
}
