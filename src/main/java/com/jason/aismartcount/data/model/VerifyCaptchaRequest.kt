/*
 * A Gson request body that pairs a captcha id with its code under snake_case keys.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class VerifyCaptchaRequest(@SerializedName("captcha_id") val captchaId: String, @SerializedName("captcha_code") val captchaCode: String)
