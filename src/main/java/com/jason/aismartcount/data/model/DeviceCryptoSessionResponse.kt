/*
 * Response envelope with code, optional message and nullable session data.
 */
package com.jason.aismartcount.data.model

data class DeviceCryptoSessionResponse(
    val code: Int,
    val message: String? = null,
    val data: DeviceCryptoSessionData? = null
)
