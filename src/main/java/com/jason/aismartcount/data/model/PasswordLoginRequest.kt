package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 密码登录请求
 */
data class PasswordLoginRequest(
    val phone: String,
    val password: String,
    @SerializedName("captcha_id")
    val captchaId: String? = null,
    @SerializedName("captcha_code")
    val captchaCode: String? = null
)
