/*
 * One FAQ entry parsed by Gson, with a sort order and an is_active flag kept as sent.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MembershipServiceFaqItem(
    val id: Int,
    val title: String,
    val content: String,
    val sort: Int,
    @SerializedName("is_active") val isActive: Boolean
)
