package com.jason.aismartcount.data.model

/**
 * Only the token is declared non-null; a missing expires_in leaves expiresIn at 0.
 */
data class DeviceCryptoSessionData(
    @com.google.gson.annotations.SerializedName("crypto_session_token")
    val cryptoSessionToken: String,
    @com.google.gson.annotations.SerializedName("session_id")
    val sessionId: String? = null,
    @com.google.gson.annotations.SerializedName("device_id")
    val deviceId: String? = null,
    val platform: String? = null,
    @com.google.gson.annotations.SerializedName("expires_in")
    val expiresIn: Long = 0L
)
