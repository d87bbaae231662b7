/*
 * Error detail whose share prompt is read from either share_prompt or sharePrompt in JSON.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class RecognitionLimitErrorDetail(
    @SerializedName("share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null,
    val message: String? = null
)
