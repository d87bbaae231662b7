/*
 * Builds the body of the agreement dialog on the login screen: a title, agreement text whose two
 * linked spans open the user agreement and privacy pages, and a decline button beside an
 * agree-and-login button. All state lives in the caller and is passed in as MutableState.
 * showAgreeDialog controls visibility, agreedToTerms records acceptance, and pendingSendAfterAgree
 * marks a verification-code send that is waiting on agreement. Link clicks raise the pending flag
 * before navigating away; agreeing consumes it and sends a code for phone when the phone was
 * valid. invoke is called with the dialog's ColumnScope and composes everything into one centered
 * column.
 */
package com.jason.aismartcount.ui.screen

import android.util.Log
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.AuthViewModel

/**
 * The handlers write the caller's state holders directly, so changes show on the caller's next
 * recomposition. LoginScreen builds a new instance on each of its compositions.
 */
internal class LoginAgreeDialogContent(
    private val showAgreeDialog: MutableState<Boolean>,
    private val pendingSendAfterAgree: MutableState<Boolean>,
    private val onNavigateToUserAgreement: () -> Unit,
    private val onNavigateToPrivacyPolicy: () -> Unit,
    private val isValidPhone: Boolean,
    private val viewModel: AuthViewModel,
    private val agreedToTerms: MutableState<Boolean>,
    private val phone: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // spacedBy(12.dp) puts equal gaps between the title, the agreement text, the divider and
        // the button row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "服务协议及隐私政策", color = Color.Black,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )

            // Agreement text
            val annotated = buildAnnotatedString {
                withStyle(SpanStyle(color = Color.Gray)) {
                    append("为了更好的保障您的合法权益，请您阅读并同意以下协议")
                }
                // The tag names must match the ones looked up in onAgreementTextClick, or link
                // clicks are ignored.
                pushStringAnnotation(tag = "用户协议", annotation = "user_agreement")
                // Only the bracketed link text lies inside the annotation range, so only taps on
                // it resolve to the user-agreement tag.
                withStyle(SpanStyle(color = Color(0xFF667EEA))) { append("《用户协议》") }
                // pop() ends the annotation range here. Without it, the following text and the
                // privacy link would also carry the user-agreement tag, and since that tag is
                // checked first, the privacy link would open the user agreement.
                pop()
                withStyle(SpanStyle(color = Color.Gray)) { append("和") }
                // The privacy link uses the same push, style and pop pattern. Its tag must equal
                // the one looked up in the else branch of onAgreementTextClick.
                pushStringAnnotation(tag = "隐私声明", annotation = "privacy_policy")
                withStyle(SpanStyle(color = Color(0xFF667EEA))) { append("《隐私声明》") }
                pop()
            }

            // The same annotated string that is drawn is handed to the click handler, so the
            // offset that ClickableText reports indexes into the text that was laid out.
            ClickableText(
                text = annotated, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                style = TextStyle(color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center),
                onClick = { offset ->
                    onAgreementTextClick(
                        annotated, onNavigateToUserAgreement, onNavigateToPrivacyPolicy,
                        showAgreeDialog, pendingSendAfterAgree, offset
                    )
                })

            // A faint divider separates the agreement text from the button row.
            HorizontalDivider(thickness = 0.5.dp, color = Color.Gray.copy(alpha = 0.2f))
            // Two buttons with weight 1f each split the 48dp row in half, with a thin vertical
            // divider between them.
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                // Declining closes the dialog and drops any pending send, so no code is sent and
                // the terms stay unaccepted.
                TextButton(
                    onClick = {
                        Log.e("LoginScreen", "[AgreeDialog] 不同意 clicked")
                        showAgreeDialog.value = false; pendingSendAfterAgree.value = false
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF007AFF)
                    )
                ) {
                    // The Text's explicit gray takes precedence over the button's blue
                    // contentColor.
                    Text("不同意", color = Color.Gray, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                }
                VerticalDivider(
                    modifier = Modifier.fillMaxHeight(), thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )
                // The agree button passes the constructor's values on to onAgreeAndLogin
                // unchanged.
                TextButton(
                    onClick = {
                        onAgreeAndLogin(
                            isValidPhone, viewModel, agreedToTerms,
                            showAgreeDialog, pendingSendAfterAgree, phone
                        )
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF667EEA)
                    )
                ) {
                    // Each span sets its own color, which overrides the Text's gray: 同意 is shown
                    // in blue and 并登录 in gray.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(color = Color(0xFF2F54EA))) { append("同意 ") }
                            withStyle(SpanStyle(color = Color.Gray)) { append("并登录") }
                        },
                        fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Color.Gray
                    )
                }
            }
        }
    }

    /**
     * Resolves a tap offset to one of the two links. When the user-agreement link is found, the
     * privacy lookup is never made, so the two links must not share characters.
     */
    private fun onAgreementTextClick(
        annotated: AnnotatedString,
        onNavigateToUserAgreement: () -> Unit, onNavigateToPrivacyPolicy: () -> Unit,
        showAgreeDialog: MutableState<Boolean>, pendingSendAfterAgree: MutableState<Boolean>,
        offset: Int
    ) {
        // Asks for annotations covering the single clicked character. Clicks on the gray
        // connecting text match neither tag, so they do nothing.
        val userAgreement = annotated.getStringAnnotations(
            tag = "用户协议", start = offset, end = offset
        ).firstOrNull()
        if (userAgreement != null) {
            Log.e("LoginScreen", "[AgreeDialog] 点击用户协议，当前showAgreeDialog=${showAgreeDialog.value}, pendingSendAfterAgree=${pendingSendAfterAgree.value}")
            // Marks a send as pending, so that agreeing later still sends the code if the phone is
            // valid.
            pendingSendAfterAgree.value = true; onNavigateToUserAgreement()
        } else {
            // Reached only when the tap is not on the user-agreement link.
            val privacyPolicy = annotated.getStringAnnotations(
                tag = "隐私声明", start = offset, end = offset
            ).firstOrNull()
            if (privacyPolicy != null) {
                Log.e("LoginScreen", "[AgreeDialog] 点击隐私声明，当前showAgreeDialog=${showAgreeDialog.value}, pendingSendAfterAgree=${pendingSendAfterAgree.value}")
                // As in the user-agreement case, the send stays pending while the privacy page is
                // open.
                pendingSendAfterAgree.value = true; onNavigateToPrivacyPolicy()
            }
        }
    }

    /**
     * The parameters receive the same holders as the constructor fields, so writes made here
     * update the caller's state.
     */
    private fun onAgreeAndLogin(
        isValidPhone: Boolean, viewModel: AuthViewModel,
        agreedToTerms: MutableState<Boolean>, showAgreeDialog: MutableState<Boolean>,
        pendingSendAfterAgree: MutableState<Boolean>, phone: MutableState<String>
    ) {
        Log.e("LoginScreen", "[AgreeDialog] 同意并登录 clicked")
        // Acceptance is recorded and the dialog closed before any send, whether or not a code goes
        // out.
        agreedToTerms.value = true; showAgreeDialog.value = false
        // A code is sent only when this agreement was reached with a pending send and the phone
        // passed validation. isValidPhone is the value given when this object was built, not
        // re-checked here.
        if (pendingSendAfterAgree.value && isValidPhone) {
            Log.e("LoginScreen", "[AgreeDialog] sending code after agree")
            // phone.value is read at click time, so the code goes to the number that is in the
            // holder at that moment.
            viewModel.sendVerificationCode(phone.value)
        }
        // Cleared on every path, so a second agree with no new pending request sends nothing.
        pendingSendAfterAgree.value = false
    }
}
