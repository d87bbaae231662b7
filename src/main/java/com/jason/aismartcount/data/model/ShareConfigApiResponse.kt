/*
 * Envelope for share configuration that pairs a non-null success flag with an optional message and
 * data.
 */
package com.jason.aismartcount.data.model

data class ShareConfigApiResponse(
    val success: Boolean,
    val message: String?,
    val data: ShareConfigData?
)
