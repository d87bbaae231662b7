/*
 * Gson model of a share prompt where renamed keys accept both snake_case and camelCase, and
 * message also accepts desc or description.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class SharePrompt(
    @SerializedName(value = "should_show", alternate = ["shouldShow"])
    val shouldShow: Boolean = false,
    val force: Boolean = true,
    @SerializedName(value = "campaign_id", alternate = ["campaignId"])
    val campaignId: String = "",
    @SerializedName(value = "claim_token", alternate = ["claimToken"])
    val claimToken: String = "",
    val title: String? = null,
    @SerializedName(value = "message", alternate = ["desc", "description"])
    val message: String? = null,
    @SerializedName(value = "button_text", alternate = ["buttonText"])
    val buttonText: String? = null,
    val share: ShareRewardMaterial? = null
)
