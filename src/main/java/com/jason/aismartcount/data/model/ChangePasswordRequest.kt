package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 修改密码请求
 */
data class ChangePasswordRequest(
    @SerializedName("old_password")
    val oldPassword: String,
    @SerializedName("new_password")
    val newPassword: String
)
