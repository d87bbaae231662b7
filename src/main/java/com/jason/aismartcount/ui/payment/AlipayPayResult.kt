/*
 * Holds the resultStatus entry together with the full map payV2 returned.
 */
package com.jason.aismartcount.ui.payment

data class AlipayPayResult(
    val resultStatus: String,
    val raw: Map<String, String>
)
