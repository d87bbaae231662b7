/*
 * Holds WeChat payment parameters that Gson reads from JSON, with every field nullable so that a
 * missing key leaves null.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson accepts the camelCase or snake_case key when reading and always writes the camelCase one;
 * timeStamp also accepts plain timestamp. The literal key package fills only packageName, separate
 * from packageValue.
 */
data class WeChatPayParams(
    @SerializedName(value = "partnerId", alternate = ["partner_id"])
    val partnerId: String?,
    @SerializedName(value = "prepayId", alternate = ["prepay_id"])
    val prepayId: String?,
    @SerializedName(value = "nonceStr", alternate = ["nonce_str"])
    val nonceStr: String?,
    @SerializedName(value = "timeStamp", alternate = ["time_stamp", "timestamp"])
    val timeStamp: String?,
    val sign: String?,
    @SerializedName(value = "packageValue", alternate = ["package_value"])
    val packageValue: String?,
    @SerializedName("package")
    val packageName: String?
)
