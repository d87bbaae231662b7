/*
 * Holds one membership plan's display data as an immutable value, with prices kept in integer
 * cents.
 */
package com.jason.aismartcount.ui.viewmodel

data class MembershipPlanUi(
    val id: String,
    val apiPlanId: Int,
    val name: String,
    val tag: String,
    val subTag: String,
    val isActivityPlan: Boolean,
    val originPriceCent: Int,
    val salePriceCent: Int
)
