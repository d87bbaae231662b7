/*
 * Body of a share-reward claim, serialized with snake_case keys; channel defaults to
 * wechat_moments and wechatErrCode to 0.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class ShareRewardClaimRequest(
    @SerializedName("campaign_id") val campaignId: String,
    @SerializedName("claim_token") val claimToken: String,
    @SerializedName("event_id") val eventId: String,
    val transaction: String,
    val channel: String = "wechat_moments",
    @SerializedName("wechat_err_code") val wechatErrCode: Int = 0
)
