/*
 * Request body for a price quote: the chosen plan id plus a channel string.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipQuoteRequest(
    @SerializedName("plan_id") val planId: Int,
    val channel: String
)
