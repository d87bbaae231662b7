/*
 * Drives the membership purchase screen. It loads plans, price quotes, FAQ items and membership
 * status from MembershipRepository into one MembershipUiState flow, replacing the whole state by
 * copy on every change. A purchase goes through the agreement check, order creation, WeChat or
 * Alipay payment parameters and the SDK launch, then polls the order status until it is paid,
 * closed or failed, or the attempts run out. activeOrderNo and the polling fields are shared by
 * the pay flow, the WeChat callback and the resume handler, so one poll loop serves the current
 * order.
 */
package com.jason.aismartcount.ui.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.model.MembershipPlansPayload
import com.jason.aismartcount.data.model.PaymentStatus
import com.jason.aismartcount.data.repository.MembershipRepository
import com.jason.aismartcount.ui.payment.AlipayPayManager
import com.jason.aismartcount.ui.payment.WeChatPayManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MembershipViewModel(
    private val repository: MembershipRepository = MembershipRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(MembershipUiState())
    val uiState: StateFlow<MembershipUiState> = _uiState.asStateFlow()

    /**
     * Order currently being paid. It is cleared by finishPaying and by terminal poll results, and
     * a poll loop whose order no longer matches this value stops on its next pass.
     */
    private var activeOrderNo: String? = null
    /**
     * Polling state shared across startPolling calls, so a second call can extend the running loop
     * instead of starting another.
     */
    private var polling = false
    private var pollAttemptsLeft = 0
    private var pollPendingMessage = ""

    init { loadInitial() }

    /**
     * Payment availability is fetched in its own coroutine, so it does not wait on plans. Cached
     * plans are applied first so the list shows at once, then the network load replaces them.
     * loadPlans, loadFaq and refreshMembershipStatus each launch their own coroutine, so those
     * requests run side by side.
     */
    fun loadInitial() {
        viewModelScope.launch { refreshPaymentState() }
        viewModelScope.launch {
            repository.getCachedPlans()?.let(::applyPlansPayload)
            loadPlans()
            loadFaq()
            refreshMembershipStatus()
        }
    }

    /**
     * The id is stored even if no plan matches it; a quote is only requested for a plan that
     * exists.
     */
    fun selectPlan(planId: String) {
        _uiState.value = _uiState.value.copy(selectedPlanId = planId)
        val plan = _uiState.value.plans.find { it.id == planId } ?: return
        loadQuote(plan.apiPlanId)
    }

    fun selectPaymentMethod(method: String) {
        _uiState.value = _uiState.value.copy(selectedPaymentMethod = method)
    }

    /**
     * A new set is built rather than mutating the current one, so the emitted state is a distinct
     * value.
     */
    fun toggleFaq(id: Int) {
        val next = _uiState.value.expandedFaqIds.toMutableSet()
        if (next.contains(id)) next.remove(id) else next.add(id)
        _uiState.value = _uiState.value.copy(expandedFaqIds = next)
    }

    /**
     * Also drops the agreement prompt, so dismissing the dialog cancels a pending confirm-and-pay.
     */
    fun clearPayMessage() { _uiState.value = _uiState.value.copy(payMessage = null, needAgreementConfirm = false) }

    /**
     * Each call lowers the countdown by one second. Nothing happens when there is no countdown or
     * it is already zero.
     */
    fun tickCountdown() {
        val current = _uiState.value.countdownSeconds ?: return
        if (current <= 0) return
        val next = current - 1
        // When time runs out or the status is ended (case-insensitive), activity plans are
        // removed. The selection is kept if it is still visible, otherwise it falls back to the
        // first remaining plan, and that plan's quote is refreshed.
        if (next <= 0 || _uiState.value.activityStatus?.lowercase() == ActivityStatus.ENDED) {
            val visible = _uiState.value.plans.filter { !it.isActivityPlan }
            val selected = if (_uiState.value.selectedPlanId != null && visible.any { it.id == _uiState.value.selectedPlanId }) _uiState.value.selectedPlanId else visible.firstOrNull()?.id
            _uiState.value = _uiState.value.copy(countdownSeconds = next, isActivityEnded = true, plans = visible, selectedPlanId = selected)
            visible.firstOrNull { it.id == selected }?.let { loadQuote(it.apiPlanId) }
        } else {
            _uiState.value = _uiState.value.copy(countdownSeconds = next, isActivityEnded = false)
        }
    }

    fun startPayFlow(agreedProtocol: Boolean, activity: Activity?) {
        if (!_uiState.value.isPaymentEnabled) return
        // Without agreement the flow stops here and only raises the prompt; confirmAgreementAndPay
        // continues it once the user confirms.
        if (!agreedProtocol) {
            _uiState.value = _uiState.value.copy(
                needAgreementConfirm = true,
                payMessage = "支付前请先阅读并同意《会员协议》。点击确认后将自动勾选并继续支付。"
            )
            return
        }
        _uiState.value = _uiState.value.copy(needAgreementConfirm = false)
        startPayFlowAfterAgreement(activity)
    }

    fun confirmAgreementAndPay(activity: Activity?) {
        if (!_uiState.value.isPaymentEnabled) return
        _uiState.value = _uiState.value.copy(needAgreementConfirm = false)
        startPayFlowAfterAgreement(activity)
    }

    /**
     * A successful WeChat launch only hands the result back here. Code 0 starts polling the stored
     * order, -2 ends with the cancel message, and any other code ends with the retry message.
     */
    fun onWeChatCallback(errCode: Int) {
        when (errCode) {
            0 -> activeOrderNo?.let { startPolling(it) }
            -2 -> finishPaying("您已取消微信支付")
            else -> finishPaying("微信支付未完成，请稍后重试")
        }
    }

    /**
     * While a payment is still marked in progress, a short check runs: two queries about two
     * seconds apart, then the softer pending message if nothing is settled.
     */
    fun onAppResumed() {
        viewModelScope.launch { refreshPaymentState() }
        activeOrderNo?.let {
            if (_uiState.value.isPaying) startPolling(it, attempts = 2, pendingMessage = "支付未完成，可重新发起支付")
        }
    }

    /**
     * Plan, payment enabled and activity ended are checked again here because this is also reached
     * from confirmAgreementAndPay.
     */
    private fun startPayFlowAfterAgreement(activity: Activity?) {
        val state = _uiState.value
        if (!state.isPaymentEnabled) return
        val plan = state.plans.find { it.id == state.selectedPlanId }
        if (plan == null) { _uiState.value = state.copy(payMessage = "套餐加载中，请稍后重试"); return }
        if (state.isActivityEnded) { _uiState.value = state.copy(payMessage = "活动已结束"); return }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isPaying = true, payMessage = null)
            // The quoted amount wins when a quote for this plan has loaded; otherwise the plan's
            // sale price is sent.
            val paidAmount = _uiState.value.quoteMap[plan.apiPlanId]?.payAmountCent ?: plan.salePriceCent
            val method = _uiState.value.selectedPaymentMethod
            val orderResult = repository.createOrder(plan.apiPlanId, method, paidAmount)
            orderResult.exceptionOrNull()?.let { finishPaying(it.message ?: "下单失败"); return@launch }
            val order = orderResult.getOrThrow()
            // Stored before the SDK launch so the WeChat callback and resume handler can find the
            // order.
            activeOrderNo = order.orderNo
            // Only the exact value "wechat" picks WeChat; any other method goes to Alipay.
            if (method == "wechat") {
                val weChatResult = repository.createWeChatPayment(order.orderNo)
                weChatResult.exceptionOrNull()?.let { finishPaying(it.message ?: "获取微信支付参数失败"); return@launch }
                val weChat = weChatResult.getOrThrow()
                if (activity == null) { finishPaying("无法拉起微信支付"); return@launch }
                // On a successful launch nothing more happens here; the result arrives through
                // onWeChatCallback.
                WeChatPayManager.startPayment(activity, weChat.payParams).exceptionOrNull()?.let { finishPaying(it.message ?: "拉起微信支付失败") }
            } else {
                val alipayResult = repository.createAlipayPayment(order.orderNo)
                alipayResult.exceptionOrNull()?.let { finishPaying(it.message ?: "获取支付宝支付参数失败"); return@launch }
                val pay = alipayResult.getOrThrow()
                // The camel-case field is preferred, then the snake-case one, and an empty string
                // if both are missing.
                val orderString = pay.payParams.orderString ?: pay.payParams.orderStringSnake.orEmpty()
                if (activity == null) { finishPaying("无法拉起支付宝支付"); return@launch }
                // The listed result codes end the flow with a message. Any other status, including
                // ones not listed, starts polling so the server decides the outcome.
                AlipayPayManager.startPayment(activity, orderString).fold(
                    onSuccess = { result ->
                        when (result.resultStatus) {
                            "6001" -> finishPaying("您已取消支付宝支付")
                            "6002", "6004", "4000" -> finishPaying("支付宝支付未完成，请稍后重试")
                            else -> startPolling(order.orderNo)
                        }
                    },
                    onFailure = { finishPaying(it.message ?: "拉起支付宝失败") },
                )
            }
        }
    }

    /**
     * A failed request counts as disabled, so payment stays blocked until this succeeds.
     */
    private suspend fun refreshPaymentState() {
        val enabled = repository.fetchSidebarState().getOrNull()?.isPaymentEnabled() ?: false
        _uiState.value = _uiState.value.copy(isPaymentEnabled = enabled)
    }

    private fun startPolling(orderNo: String, attempts: Int = 20, pendingMessage: String = "支付结果确认中，请到“我的订单”查看最新状态") {
        // Only one polling loop runs at a time; a later call asking for more attempts extends it
        // and takes over its closing message, so the full poll is not cut short by the resume check.
        if (polling) {
            if (attempts > pollAttemptsLeft) { pollAttemptsLeft = attempts; pollPendingMessage = pendingMessage }
            return
        }
        polling = true
        pollAttemptsLeft = attempts
        pollPendingMessage = pendingMessage
        viewModelScope.launch {
            // Each pass queries once and waits two seconds after a non-terminal or failed query.
            // The default of 20 attempts gives about 40 seconds. The loop exits early once payment
            // is no longer in progress or the active order has changed.
            while (pollAttemptsLeft-- > 0) {
                if (!_uiState.value.isPaying || activeOrderNo != orderNo) { polling = false; return@launch }
                val status = repository.queryPaymentStatus(orderNo).getOrNull()
                when (status) {
                    PaymentStatus.PAID -> {
                        activeOrderNo = null
                        polling = false
                        // After payment, plans and status are reloaded so membership fields and
                        // plan prices reflect the new state.
                        loadPlans()
                        refreshMembershipStatus()
                        _uiState.value = _uiState.value.copy(isPaying = false, payMessage = "支付成功，会员权益已生效")
                        return@launch
                    }
                    PaymentStatus.CLOSED, PaymentStatus.FAILED -> {
                        activeOrderNo = null
                        polling = false
                        finishPaying("支付未完成，请稍后重试")
                        return@launch
                    }
                    else -> delay(2_000)
                }
            }
            // Attempts are used up without a final status; the message shown is the one from the
            // call that set the largest attempt count.
            polling = false
            finishPaying(pollPendingMessage)
        }
    }

    private fun finishPaying(message: String, clearOrder: Boolean = true) {
        if (clearOrder) activeOrderNo = null
        _uiState.value = _uiState.value.copy(isPaying = false, payMessage = message)
    }

    private fun loadPlans() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingPlans = true, plansError = null)
            // On failure the existing plans stay in place and only the error text is set.
            repository.fetchPlans().fold(
                onSuccess = { applyPlansPayload(it); _uiState.value = _uiState.value.copy(isLoadingPlans = false) },
                onFailure = { _uiState.value = _uiState.value.copy(isLoadingPlans = false, plansError = "套餐加载失败") }
            )
        }
    }

    private fun applyPlansPayload(payload: MembershipPlansPayload) {
        val state = _uiState.value
        val countdown = computeCountdown(payload.serverTime, payload.activityEndTime, payload.activityStatus)
        // An activity counts as ended when the status is ended or the countdown is zero. A missing
        // end time gives a null countdown, which does not end it.
        val ended = payload.activityStatus?.lowercase() == ActivityStatus.ENDED || (countdown != null && countdown <= 0)
        val normalizedPlans = payload.plans.orEmpty().map { plan ->
            val name = plan.name
            val isTrial = plan.planCode.lowercase().contains("trial") || name.contains("体验") || name.contains("首充")
            MembershipPlanUi(plan.planCode, plan.planId, name, plan.tag.orEmpty(), plan.features?.subTag ?: plan.subTag.orEmpty(), isTrial, plan.originPriceCent, plan.salePriceCent)
        }
        // After the activity ends, plans flagged as activity plans are dropped from the list.
        val plans = if (ended) normalizedPlans.filter { !it.isActivityPlan } else normalizedPlans
        // The selection is chosen in this order: the current choice if it is still listed, then
        // the payload's non-blank default, then the first plan. With no plans it is null.
        val selected = when {
            state.selectedPlanId != null && plans.any { it.id == state.selectedPlanId } -> state.selectedPlanId
            payload.defaultPlanCode?.isNotBlank() == true && plans.any { it.id == payload.defaultPlanCode } -> payload.defaultPlanCode
            else -> plans.firstOrNull()?.id
        }
        _uiState.value = _uiState.value.copy(
            plans = plans,
            selectedPlanId = selected,
            countdownSeconds = countdown,
            activityStatus = payload.activityStatus,
            isActivityEnded = ended,
            isMemberActive = payload.isMember ?: state.isMemberActive,
            memberExpireAt = payload.memberExpireAt ?: payload.membershipExpireAt ?: state.memberExpireAt,
        )
        plans.firstOrNull { it.id == selected }?.let { loadQuote(it.apiPlanId) }
    }

    private fun refreshMembershipStatus() {
        viewModelScope.launch {
            repository.fetchMembershipMe().onSuccess {
                // A member is active if flagged VIP or if any non-blank validTo is returned.
                _uiState.value = _uiState.value.copy(isMemberActive = (it.isVip ?: false) || !it.validTo.isNullOrBlank(), memberExpireAt = it.validTo ?: _uiState.value.memberExpireAt)
            }
        }
    }

    private fun loadQuote(planId: Int) {
        // Quotes are keyed by the API plan id, and a newer quote replaces an older one. A failed
        // fetch leaves the map unchanged.
        viewModelScope.launch { repository.fetchQuote(planId).onSuccess { quote -> _uiState.value = _uiState.value.copy(quoteMap = _uiState.value.quoteMap + (planId to quote)) } }
    }

    private fun loadFaq() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingFaq = true, faqError = null)
            repository.fetchServiceFaq().fold(
                onSuccess = { items -> _uiState.value = _uiState.value.copy(faqItems = items.map { MembershipFaqUi(it.id, it.title, it.content) }, isLoadingFaq = false) },
                onFailure = { _uiState.value = _uiState.value.copy(isLoadingFaq = false, faqError = "服务说明加载失败") }
            )
        }
    }

    /**
     * The server's time is used when it parses, so device clock skew does not shift the countdown;
     * otherwise the device time is used. Example: server 10:00:00 and end 10:05:30 give 330; an
     * end already past gives 0.
     */
    private fun computeCountdown(serverTime: String?, endTime: String?, status: String?): Int? {
        if (status?.lowercase() == ActivityStatus.ENDED) return 0
        val now = parseDate(serverTime) ?: Date()
        val end = parseDate(endTime) ?: return null
        return (((end.time - now.time) / 1000L).toInt()).coerceAtLeast(0)
    }

    private fun parseDate(value: String?): Date? {
        if (value.isNullOrBlank()) return null
        // Pad a single-digit zone offset hour, e.g. "+8:00" -> "+08:00"
        val raw = Regex("([+-])(\\d):").replace(value.trim(), "${'$'}10${'$'}2:")
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss"
        )
        // Patterns are tried in order from most to least specific, and the first that parses wins.
        // A value matching none returns null.
        for (pattern in patterns) {
            try { return SimpleDateFormat(pattern, Locale.US).parse(raw) } catch (_: Exception) {}
        }
        return null
    }

    private object ActivityStatus { const val ENDED = "ended" }
}
