/*
 * Relays payment events to flow collectors.
 */
package com.jason.aismartcount.ui.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PaymentEventBus {
    private val _events = MutableSharedFlow<PaymentEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<PaymentEvent> = _events.asSharedFlow()

    fun emit(event: PaymentEvent) {
        // Never suspends: events sent with no collector, or while all eight buffer slots are full,
        // are dropped.
        _events.tryEmit(event)
    }
}
