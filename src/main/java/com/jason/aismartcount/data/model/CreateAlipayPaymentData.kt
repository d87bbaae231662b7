package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建支付响应 data 部分（支付宝支付）
 */
data class CreateAlipayPaymentData(
    @SerializedName("order_no")
    val orderNo: String,
    @SerializedName("pay_channel")
    val payChannel: String,
    @SerializedName("pay_params")
    val payParams: AlipayPayParams
)
