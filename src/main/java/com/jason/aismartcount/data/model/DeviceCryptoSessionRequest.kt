package com.jason.aismartcount.data.model

/**
 * Only deviceId must be supplied; platform falls back to "android".
 */
data class DeviceCryptoSessionRequest(
    @com.google.gson.annotations.SerializedName("device_id")
    val deviceId: String,
    val platform: String = "android"
)
