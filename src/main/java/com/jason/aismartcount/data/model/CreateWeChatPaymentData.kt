package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 创建支付响应 data 部分（微信支付）
 */
data class CreateWeChatPaymentData(
    @SerializedName("order_no")
    val orderNo: String,
    @SerializedName("pay_channel")
    val payChannel: String,
    @SerializedName("pay_params")
    val payParams: WeChatPayParams
)
