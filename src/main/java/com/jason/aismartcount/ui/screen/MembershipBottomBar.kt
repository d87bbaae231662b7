/*
 * A stateless payment bar for the membership page: every value comes from the caller, and the
 * checkbox and button only report through callbacks. The amount shown is the quoted amount when
 * there is one, otherwise the selected plan's sale price, and it is left blank if neither exists.
 * Whether payment can start is decided here only by isPaying and the presence of a selected plan.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.MembershipPlanUi

/**
 * 会员页底部支付栏：协议勾选、应付金额（报价优先，否则套餐售价）与支付按钮。支付进行中按钮显示进度。
 */
@Composable
fun MembershipBottomBar(
    isPaying: Boolean,
    selectedPlan: MembershipPlanUi?,
    amountCent: Int?,
    isActivityEnded: Boolean,
    agreedToProtocol: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onPayClick: () -> Unit,
) {
    // The 6dp shadow separates the bar from the content scrolling beneath it.
    Surface(color = Color.White, shadowElevation = 6.dp) {
        // navigationBarsPadding keeps the bar's content above the system navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state comes from the caller, so the box flips only when the caller
                // updates agreedToProtocol.
                Checkbox(checked = agreedToProtocol, onCheckedChange = onAgreementChange)
                Text("我已阅读并同意《会员协议》", fontSize = 12.sp, color = Color.Gray)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With amountCent null and a salePriceCent of 1990, this shows "实付 ¥19.90"; a
                // non-null amountCent always takes precedence.
                val amount = amountCent ?: selectedPlan?.salePriceCent
                Text(if (amount != null) "实付 ${formatYuan(amount)}" else "", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The note about the ended activity is appended after the amount but does not
                // disable payment.
                if (isActivityEnded) Text("  活动已结束", fontSize = 12.sp, color = Color.Gray)
                Spacer(Modifier.weight(1f))
                // The button does not look at agreedToProtocol, so onPayClick fires whether or not
                // the box is checked.
                Button(onClick = onPayClick, enabled = !isPaying && selectedPlan != null) {
                    if (isPaying) {
                        // While paying, a white spinner replaces the label and the button stays
                        // disabled.
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("立即开通")
                    }
                }
            }
        }
    }
}
