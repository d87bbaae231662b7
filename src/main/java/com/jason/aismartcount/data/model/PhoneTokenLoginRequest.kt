package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 手机号认证登录请求。
 */
data class PhoneTokenLoginRequest(
    val token: String,
    @SerializedName("register_source")
    val registerSource: String? = null
)
