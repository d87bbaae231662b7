/*
 * Gson body for a password reset, mapping phone to phone_number and newPassword to new_password.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("phone_number")
    val phone: String,
    val code: String,
    @SerializedName("new_password")
    val newPassword: String
)
