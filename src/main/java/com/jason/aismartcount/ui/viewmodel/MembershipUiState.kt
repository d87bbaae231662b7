/*
 * Holds the whole membership screen state as one immutable value. Its defaults describe an idle,
 * empty screen: payment disabled, no plans, FAQ or quotes loaded, no messages, and the wechat
 * payment method preselected.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MembershipQuoteData

/**
 * As a data class, it is updated through copy, so each change yields a new state. selectedPlanId
 * has the same String type as MembershipPlanUi.id and starts as null.
 */
data class MembershipUiState(
    val isPaymentEnabled: Boolean = false,
    val isLoadingPlans: Boolean = false,
    val plansError: String? = null,
    val plans: List<MembershipPlanUi> = emptyList(),
    val selectedPlanId: String? = null,
    val quoteMap: Map<Int, MembershipQuoteData> = emptyMap(),
    val activityStatus: String? = null,
    val countdownSeconds: Int? = null,
    val isMemberActive: Boolean = false,
    val memberExpireAt: String? = null,
    val selectedPaymentMethod: String = "wechat",
    val isLoadingFaq: Boolean = false,
    val faqError: String? = null,
    val faqItems: List<MembershipFaqUi> = emptyList(),
    val expandedFaqIds: Set<Int> = emptySet(),
    val isPaying: Boolean = false,
    val payMessage: String? = null,
    val needAgreementConfirm: Boolean = false,
    val isActivityEnded: Boolean = false
)
