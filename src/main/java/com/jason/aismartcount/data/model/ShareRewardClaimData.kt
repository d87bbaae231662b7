/*
 * Carries the claim result's quota info as an untyped map, read from quota_info or quotaInfo.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class ShareRewardClaimData(
    @SerializedName(value = "quota_info", alternate = ["quotaInfo"])
    val quotaInfo: Map<String, Any?>? = null
)
