/*
 * A Gson body for checking a code; phone serializes as phone_number, and the other fields keep
 * their names.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class VerifyVerificationCodeRequest(
    @SerializedName("phone_number") val phone: String,
    val code: String,
    val scene: String
)
