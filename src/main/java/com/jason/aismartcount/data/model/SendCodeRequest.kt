/*
 * Request body for sending a code to a phone number; the optional captcha id and code serialize
 * under snake_case keys.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class SendCodeRequest(
    val phone: String,
    @SerializedName("captcha_id")
    val captchaId: String? = null,
    @SerializedName("captcha_code")
    val captchaCode: String? = null
)
