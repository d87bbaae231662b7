/*
 * Payment callback events; WeChatCallback carries a WeChat response's error code and string.
 */
package com.jason.aismartcount.ui.payment

sealed class PaymentEvent {
    data class WeChatCallback(val errCode: Int, val errStr: String?) : PaymentEvent()
}
