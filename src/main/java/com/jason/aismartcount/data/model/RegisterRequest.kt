/*
 * Carries registration fields for Gson, writing phone under phone_number and registerSource under
 * register_source.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("phone_number")
    val phone: String,
    val code: String,
    val password: String,
    @SerializedName("register_source") val registerSource: String? = null
)
