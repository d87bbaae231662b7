/*
 * Optional tag and sub_tag strings nested inside a plan's features object.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipPlanFeatures(
    val tag: String?,
    @SerializedName("sub_tag") val subTag: String?
)
