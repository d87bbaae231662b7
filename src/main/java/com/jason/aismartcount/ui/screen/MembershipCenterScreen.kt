/*
 * Membership centre screen built on MembershipViewModel state. Three side effects run while it is
 * shown: payment events from PaymentEventBus are passed to the ViewModel, the countdown is ticked
 * once a second, and onAppResumed is called on each resume. The list shows membership status, the
 * activity countdown, plan cards with per-plan quotes, the payment method and a FAQ accordion.
 * PayButtonContent fills the bottom bar from the selected plan and its quote. The agreement
 * checkbox state lives in this composable, not in the ViewModel. A non-null payMessage opens a
 * dialog that either asks the user to accept the agreement and pay or just shows a notice.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.model.MembershipQuoteData
import com.jason.aismartcount.ui.payment.PaymentEventBus
import com.jason.aismartcount.ui.viewmodel.MembershipPlanUi
import com.jason.aismartcount.ui.viewmodel.MembershipViewModel
import kotlinx.coroutines.delay

/**
 * 会员中心：会员状态、活动倒计时、套餐与报价、支付方式、服务说明，底部支付栏（服务端开关允许时）。
 * 支付结果由服务端订单状态确认；回到前台时补查一次。
 */
@Composable
fun MembershipCenterScreen(onBack: () -> Unit, onOrders: () -> Unit) {
    val viewModel: MembershipViewModel = viewModel()
    val state = viewModel.uiState.collectAsState()
    val agreedToProtocol = remember { mutableStateOf(false) }
    // LocalContext must be an Activity here, or the cast throws; the Activity is passed on to
    // start payment.
    val activity = LocalContext.current as Activity
    val lifecycleOwner = LocalLifecycleOwner.current

    // The collector runs until the screen leaves composition or the ViewModel instance changes.
    LaunchedEffect(viewModel) { PaymentEventBus.events.collect(PaymentEventCollector(viewModel)) }
    LaunchedEffect(viewModel) {
        // The loop never ends by itself; it stops only when the effect is cancelled as the screen
        // leaves composition. Each pass waits at least 1000 ms.
        while (true) {
            delay(1000)
            viewModel.tickCountdown()
        }
    }
    // The observer is registered again if the lifecycle owner or the ViewModel changes.
    // DisposableEffect needs its last expression to be the disposal result, which
    // ObserverDisposable supplies.
    DisposableEffect(lifecycleOwner, viewModel) {
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME right away,
        // so onAppResumed also runs when the screen first appears, not only on return from the
        // background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.onAppResumed() }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    val ui = state.value
    // null when no plan id matches selectedPlanId; the bottom bar then looks up quoteMap with a
    // null key.
    val selectedPlan = ui.plans.find { it.id == ui.selectedPlanId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("会员中心", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
                actions = { TextButton(onClick = onOrders) { Text("我的订单") } },
            )
        },
        bottomBar = { PayButtonContent(selectedPlan, ui.quoteMap[selectedPlan?.apiPlanId], viewModel, activity, state, agreedToProtocol)() },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // take(10) keeps only the first ten characters of memberExpireAt, the date part of
                // a yyyy-MM-dd… string; a null value becomes empty.
                Text(
                    text = if (ui.isMemberActive) "会员有效期至 ${ui.memberExpireAt.orEmpty().take(10)}" else "您还不是会员",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            val countdown = ui.countdownSeconds
            // The countdown is shown only when it is known, positive and the activity has not
            // ended.
            if (countdown != null && countdown > 0 && !ui.isActivityEnded) {
                item { Text("限时活动剩余 ${formatCountdown(countdown)}", color = Color(0xFFE53935), fontSize = 13.sp) }
            }
            when {
                // Loading and error rows appear only when there are no plans, so a list already
                // loaded stays visible during a reload or after an error.
                ui.plans.isEmpty() && ui.isLoadingPlans -> item { CircularProgressIndicator() }
                ui.plans.isEmpty() && ui.plansError != null -> item { Text(ui.plansError, color = Color.Gray) }
            }
            val plans = ui.plans
            // Keys come from each plan's id, so plan ids must be unique within the list.
            items(
                plans.size,
                key = PlanSectionItemKey({ (it as MembershipPlanUi).id }, plans),
                contentType = PlanSectionItemContentType(PlanSectionNullContentType, plans),
            ) { index ->
                val plan = plans[index]
                // Quotes are looked up by apiPlanId, while selection compares id; the two ids come
                // from different fields.
                PlanCard(plan, plan.id == ui.selectedPlanId, ui.quoteMap[plan.apiPlanId], PlanSectionSelectAction(SelectPlanAction(viewModel), plan))
            }
            item {
                val onSelect = SelectPaymentMethodAction(viewModel)
                Column {
                    Text("支付方式", fontWeight = FontWeight.Medium)
                    // Fixed method ids "wechat" and "alipay"; tapping the row or its radio button
                    // sends the same id.
                    listOf("wechat" to "微信支付", "alipay" to "支付宝").forEach { (id, label) ->
                        Row(Modifier.fillMaxWidth().clickable { onSelect(id) }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = ui.selectedPaymentMethod == id, onClick = { onSelect(id) })
                            Text(label)
                        }
                    }
                }
            }
            item { Text("服务说明", fontWeight = FontWeight.Medium) }
            when {
                ui.faqItems.isEmpty() && ui.isLoadingFaq -> item { CircularProgressIndicator() }
                ui.faqItems.isEmpty() && ui.faqError != null -> item { Text(ui.faqError, color = Color.Gray) }
            }
            // A FAQ item's expanded state is whether its id is in expandedFaqIds, and that drives
            // both the +/- prefix and the animated body.
            val onToggle = ToggleFaqAction(viewModel)
            ui.faqItems.forEach { faq ->
                item(key = "faq-${faq.id}") {
                    Column(Modifier.fillMaxWidth().clickable { onToggle(faq.id) }) {
                        Text((if (faq.id in ui.expandedFaqIds) "－ " else "＋ ") + faq.title, fontSize = 14.sp)
                        AnimatedVisibility(visible = faq.id in ui.expandedFaqIds) { with(FaqContent(faq)) { invoke() } }
                    }
                }
            }
        }
    }

    val message = ui.payMessage
    // The dialog is shown whenever payMessage is non-null, and every way of closing it clears
    // payMessage.
    if (message != null) {
        Dialog(onDismissRequest = { viewModel.clearPayMessage() }) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
                // In the agreement variant, confirming ticks the local checkbox first and then
                // starts payment with the Activity.
                if (ui.needAgreementConfirm) {
                    MembershipPayDialogContent(
                        title = "会员协议",
                        message = message,
                        dismissText = "取消",
                        onDismiss = { viewModel.clearPayMessage() },
                        onConfirm = {
                            agreedToProtocol.value = true
                            viewModel.confirmAgreementAndPay(activity)
                        },
                        confirmText = "同意并支付",
                    )
                } else {
                    // The plain notice has no dismiss button (dismissText is null), and its
                    // confirm button only clears the message.
                    MembershipPayDialogContent(
                        title = "提示",
                        message = message,
                        dismissText = null,
                        onDismiss = { viewModel.clearPayMessage() },
                        onConfirm = { viewModel.clearPayMessage() },
                        confirmText = "知道了",
                    )
                }
            }
        }
    }
}

@Composable
private fun PlanCard(plan: MembershipPlanUi, selected: Boolean, quote: MembershipQuoteData?, onClick: () -> Unit) {
    // A selected card gets a pale orange fill and a 2dp orange border; otherwise it is white with
    // a 1dp gray border.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFFFFF7E6) else Color.White,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Color(0xFFFF9800) else Color(0xFFE0E0E0)),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The tag badge is drawn only for a non-blank tag.
                if (plan.tag.isNotBlank()) {
                    Text(
                        plan.tag,
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 8.dp).background(Color(0xFFE53935), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                    )
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // The price shown prefers the quote's payAmountCent over the plan's salePriceCent.
                Text(formatYuan(quote?.payAmountCent ?: plan.salePriceCent), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The original price is struck through only when it is above the price shown:
                // origin 3990 with a quote of 1990 shows "¥19.90" next to a struck "¥39.90".
                if (plan.originPriceCent > (quote?.payAmountCent ?: plan.salePriceCent)) {
                    Text(
                        formatYuan(plan.originPriceCent),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // The sub-tag line is left out entirely when blank.
            if (plan.subTag.isNotBlank()) Text(plan.subTag, color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/** 分转元，如 1990 → ¥19.90。 */
internal fun formatYuan(cent: Int): String = "¥%d.%02d".format(cent / 100, cent % 100)

/**
 * Splits seconds into zero-padded hours, minutes and seconds with no cap at 24 hours: 3725 gives
 * "01:02:05" and 90000 gives "25:00:00". It is called only with positive values here.
 */
private fun formatCountdown(seconds: Int): String =
    "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
