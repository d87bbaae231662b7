/*
 * Payment states; from() returns the entry whose name exactly equals the raw string, otherwise
 * null.
 */
package com.jason.aismartcount.data.model

enum class PaymentStatus {
    PENDING,
    PAID,
    CLOSED,
    REFUNDED,
    FAILED;

    companion object {
        fun from(raw: String?): PaymentStatus? = entries.firstOrNull { it.name == raw }
    }
}
