/*
 * Narrows a nullable string stream by forwarding each non-null value downstream and skipping
 * nulls, without emitting any substitute.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class NonNullStringFilterCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            downstream.emit(value)
        }
    }
}
