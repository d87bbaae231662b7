/*
 * Renders the body of a terms-consent dialog: a title, a sentence whose two bracketed titles link
 * to the user agreement and the privacy statement, and a row of disagree and agree buttons. All
 * state comes in as MutableState holders, so the dialog reads and writes the same phone number,
 * consent flag, dialog visibility and pending-send flag as the caller. The pending flag records
 * that a verification code should be sent once consent is given. Tapping either link sets it
 * before navigating, and agreeing consumes it, sending a register code through the view model only
 * when the phone is valid.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.ui.viewmodel.AuthViewModel

// 协议及弹窗内容
class AgreementSection(
    private val viewModel: AuthViewModel,
    private val phone: MutableState<String>,
    private val isValidPhone: Boolean,
    private val agreedToTerms: MutableState<Boolean>,
    private val showAgreeDialog: MutableState<Boolean>,
    private val onNavigateToUserAgreement: () -> Unit,
    private val onNavigateToPrivacyPolicy: () -> Unit,
    private val pendingSendAfterAgree: MutableState<Boolean>
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column-like
     * scope such as a dialog body.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "服务协议及隐私政策",
                fontSize = 17.sp,
                color = Color.Black,
                fontWeight = FontWeight.SemiBold
            )

            // Only the two bracketed titles sit between pushStringAnnotation and pop, so only taps
            // on their characters carry a tag; the gray lead-in and the connecting word carry
            // none.
            val annotated = buildAnnotatedString {
                withStyle(SpanStyle(color = Color.Gray)) { append("为了更好的保障您的合法权益，请您阅读并同意以下协议") }
                pushStringAnnotation(tag = "用户协议", annotation = "user_agreement")
                withStyle(style = SpanStyle(color = Color(0xFF667EEA))) { append("《用户协议》") }
                pop()
                withStyle(SpanStyle(color = Color.Gray)) { append("和") }
                pushStringAnnotation(tag = "隐私声明", annotation = "privacy_policy")
                withStyle(style = SpanStyle(color = Color(0xFF667EEA))) { append("《隐私声明》") }
                pop()
            }

            // Looks up which tagged span covers the tapped character offset; a tap outside both
            // titles matches neither tag and does nothing. The pending flag is set before
            // navigating, so a later agree still sends the code.
            val onClick = remember(annotated, pendingSendAfterAgree, onNavigateToUserAgreement, onNavigateToPrivacyPolicy) {
                { offset: Int ->
                    val userAgreement = annotated.getStringAnnotations("用户协议", offset, offset).firstOrNull()
                    if (userAgreement != null) {
                        pendingSendAfterAgree.value = true
                        onNavigateToUserAgreement()
                    } else {
                        val privacy = annotated.getStringAnnotations("隐私声明", offset, offset).firstOrNull()
                        if (privacy != null) {
                            pendingSendAfterAgree.value = true
                            onNavigateToPrivacyPolicy()
                        }
                    }
                }
            }

            ClickableText(
                text = annotated,
                style = TextStyle(color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                onClick = onClick
            )

            HorizontalDivider(thickness = 0.5.dp, color = Color.Gray.copy(alpha = 0.2f))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Closes the dialog and drops any pending send, but leaves agreedToTerms as it
                // was.
                val onDisagree = remember(showAgreeDialog, pendingSendAfterAgree) {
                    {
                        showAgreeDialog.value = false
                        pendingSendAfterAgree.value = false
                    }
                }
                // weight(1f) on both buttons splits the row evenly on either side of the 0.5dp
                // divider.
                TextButton(
                    onClick = onDisagree,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF007AFF)),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) { Text("不同意", fontSize = 17.sp) }

                VerticalDivider(
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f),
                    modifier = Modifier.fillMaxHeight()
                )

                // The pending flag is read before it is cleared, so the check sees the value from
                // before this click. phone is read through .value at click time, while
                // isValidPhone is the value given to the constructor; as a remember key, a new
                // value rebuilds the lambda. With pending true and a valid phone, one code is
                // sent; with pending false, the click only records consent and closes the dialog.
                val onAgree = remember(showAgreeDialog, pendingSendAfterAgree, isValidPhone, viewModel) {
                    {
                        agreedToTerms.value = true
                        showAgreeDialog.value = false
                        if (pendingSendAfterAgree.value && isValidPhone) {
                            viewModel.sendRegisterVerificationCode(phone.value)
                        }
                        pendingSendAfterAgree.value = false
                    }
                }
                TextButton(
                    onClick = onAgree,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF667EEA)),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) { Text("同意", fontSize = 17.sp) }
            }
        }
    }
}
