/*
 * Holds the login response fields mapped from snake_case JSON keys; because every field is
 * nullable, keys missing from the response stay null.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("token_type")
    val tokenType: String?,
    @SerializedName("expires_in")
    val expiresIn: Int?,
    val phone: String?,
    @SerializedName("ip_conflict")
    val ipConflict: Boolean?,
    @SerializedName("kicked_user")
    val kickedUser: String?
)
