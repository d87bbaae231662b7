/*
 * Reply to a share-reward status request; its code, message and data may each be missing.
 */
package com.jason.aismartcount.data.model

data class ShareRewardStatusResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: ShareRewardStatusData? = null
)
