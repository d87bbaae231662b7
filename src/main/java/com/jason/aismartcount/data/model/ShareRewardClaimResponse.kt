/*
 * Reply to a share-reward claim; its code, message and data may each be missing.
 */
package com.jason.aismartcount.data.model

data class ShareRewardClaimResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: ShareRewardClaimData? = null
)
