/*
 * Wraps a device key reply as a status code, an optional message and optional DeviceKeyData.
 */
package com.jason.aismartcount.data.model

data class DeviceKeyResponse(
    val code: Int,
    val message: String? = null,
    val data: DeviceKeyData? = null
)
