/*
 * Login request body of phone and code; registerSource goes out as register_source and defaults to
 * null.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val phone: String,
    val code: String,
    @SerializedName("register_source") val registerSource: String? = null
)
