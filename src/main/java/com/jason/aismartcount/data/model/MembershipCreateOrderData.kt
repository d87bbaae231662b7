/*
 * Reply to order creation; only the order number is non-null, and the amount is in cents.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipCreateOrderData(
    @SerializedName("order_no") val orderNo: String,
    val status: String?,
    @SerializedName("pay_amount_cent") val payAmountCent: Int?
)
