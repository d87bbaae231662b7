/*
 * Body sent to create a membership order; Gson writes each field under its snake_case key, and the
 * client price is in cents.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipCreateOrderRequest(
    @SerializedName("plan_id") val planId: Int,
    @SerializedName("pay_channel") val payChannel: String,
    @SerializedName("client_price_cent") val clientPriceCent: Int
)
