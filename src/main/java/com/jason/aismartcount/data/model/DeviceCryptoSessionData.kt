/*
 * Gson model of a crypto session: its token, optional session and device ids, platform, and
 * expiresIn, which reads 0 when absent.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class DeviceCryptoSessionData(
    @SerializedName("crypto_session_token")
    val cryptoSessionToken: String,
    @SerializedName("session_id")
    val sessionId: String? = null,
    @SerializedName("device_id")
    val deviceId: String? = null,
    val platform: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Long = 0L
)
