package com.jason.aismartcount.data.model

// 登录响应数据
data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val data: LoginData?
)
