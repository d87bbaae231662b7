/*
 * Writes each emitted boolean into a produceState scope's value, so that state holds the latest
 * emission.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInCollector(
    private val scope: ProduceStateScope<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.value = value
    }
}
