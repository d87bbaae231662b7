/*
 * Gson-mapped result of a code send: the phone and an expires_in value, either possibly null.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class SendCodeData(
    val phone: String?,
    @SerializedName("expires_in")
    val expiresIn: Int?
)
