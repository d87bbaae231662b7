/*
 * Current membership state: a VIP flag and an expiry string, both nullable.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipMeData(
    @SerializedName("is_vip") val isVip: Boolean?,
    @SerializedName("valid_to") val validTo: String?
)
