/*
 * Status payload holding an optional share prompt and an untyped quota map, read from either
 * snake_case or camelCase keys.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class ShareRewardStatusData(
    @SerializedName(value = "share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null,
    @SerializedName(value = "quota_info", alternate = ["quotaInfo"])
    val quotaInfo: Map<String, Any?>? = null
)
