/*
 * One row of order history, read from snake_case keys; the amount is in cents, and paidAt is the
 * only nullable field.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipOrderItem(
    @SerializedName("order_no") val orderNo: String,
    @SerializedName("plan_name") val planName: String,
    @SerializedName("pay_amount_cent") val payAmountCent: Int,
    val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("paid_at") val paidAt: String?
)
