/*
 * Forwards each string to the downstream collector, throwing NullPointerException when a null
 * arrives.
 */
package com.jason.aismartcount.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class NonNullIdCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        downstream.emit(value!!)
    }
}
