package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建支付请求
 */
data class CreatePaymentRequest(
    @SerializedName("order_no")
    val orderNo: String,
    @SerializedName("pay_channel")
    val payChannel: String
)
