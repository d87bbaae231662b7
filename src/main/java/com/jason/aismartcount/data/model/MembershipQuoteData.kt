/*
 * Holds a price quote for a plan id, giving the origin, discount and payable amounts as Int cents;
 * no arithmetic links them here.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipQuoteData(
    @SerializedName("plan_id") val planId: Int,
    @SerializedName("origin_amount_cent") val originAmountCent: Int,
    @SerializedName("discount_amount_cent") val discountAmountCent: Int,
    @SerializedName("pay_amount_cent") val payAmountCent: Int
)
