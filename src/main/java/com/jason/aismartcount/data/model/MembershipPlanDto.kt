/*
 * Holds one membership plan as parsed by Gson, with the duration in days and prices as Int cent
 * amounts.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * The name and tag properties have no annotation, so they bind to JSON keys of the same name; tag,
 * subTag and features may be null.
 */
data class MembershipPlanDto(
    @SerializedName("plan_id") val planId: Int,
    @SerializedName("plan_code") val planCode: String,
    val name: String,
    @SerializedName("duration_days") val durationDays: Int,
    @SerializedName("origin_price_cent") val originPriceCent: Int,
    @SerializedName("sale_price_cent") val salePriceCent: Int,
    val tag: String?,
    @SerializedName("sub_tag") val subTag: String?,
    val features: MembershipPlanFeatures?
)
