/*
 * Wraps a send-code reply: optional success flag and numeric code, a message, and a SendCodeData
 * payload.
 */
package com.jason.aismartcount.data.model

data class SendCodeResponse(
    val success: Boolean? = null,
    val code: Int? = null,
    val message: String?,
    val data: SendCodeData?
)
