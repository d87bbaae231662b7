/*
 * Holds an order number, read from order_no, and its status as a raw string.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class PaymentStatusData(
    @SerializedName("order_no")
    val orderNo: String,
    val status: String
)
