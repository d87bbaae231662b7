/*
 * Holds the top-level plans response, in which every field is nullable and timestamps stay raw
 * strings with no parsing here.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both member_expire_at and membership_expire_at are mapped, so either key in the JSON is
 * captured.
 */
data class MembershipPlansPayload(
    @SerializedName("server_time") val serverTime: String?,
    @SerializedName("activity_end_time") val activityEndTime: String?,
    @SerializedName("activity_status") val activityStatus: String?,
    @SerializedName("default_plan_code") val defaultPlanCode: String?,
    val plans: List<MembershipPlanDto>?,
    @SerializedName("is_member") val isMember: Boolean?,
    @SerializedName("member_expire_at") val memberExpireAt: String?,
    @SerializedName("membership_expire_at") val membershipExpireAt: String?
)
