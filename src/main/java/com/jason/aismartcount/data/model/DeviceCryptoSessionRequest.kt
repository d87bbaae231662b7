/*
 * Request body for a device crypto session; platform defaults to android.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class DeviceCryptoSessionRequest(
    @SerializedName("device_id")
    val deviceId: String,
    val platform: String = "android"
)
