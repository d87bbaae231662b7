/*
 * Shows a share-for-reward dialog driven by ShareRewardManager's shared state and turns the
 * manager's one-off messages into toasts. ShareRewardHost collects that state and draws the dialog
 * only while it holds a prompt. ShareRewardCard is a stateless card that takes the prompt, the
 * state and the callbacks from the host. Its one action button either retries a claim or starts a
 * Moments share, depending on canRetryClaim, and every dismissal routes to
 * ShareRewardManager.dismiss. A forced prompt hides the close icon and turns off back-press and
 * outside-tap dismissal.
 */
package com.jason.aismartcount.ui.components

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jason.aismartcount.R
import com.jason.aismartcount.data.model.SharePrompt
import com.jason.aismartcount.share.ShareRewardManager
import com.jason.aismartcount.share.ShareRewardUiState

@Composable
fun ShareRewardHost() {
    val context = LocalContext.current
    // Each new state value recomposes the host, so prompt and the flags read below always come
    // from the latest emission.
    val state by ShareRewardManager.state.collectAsState()
    val prompt = state.prompt

    // Keyed on Unit, so one collector runs for as long as the host stays composed and is not
    // restarted on recomposition; the context it uses is the one captured when the host first
    // composed.
    LaunchedEffect(Unit) {
        ShareRewardManager.messages.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // With no prompt nothing is drawn, so clearing the prompt in the manager is what closes the
    // dialog.
    if (prompt != null) {
        // onDismissRequest fires from back press or an outside tap only when those are enabled,
        // which the properties below tie to prompt.force.
        Dialog(
            onDismissRequest = ShareRewardManager::dismiss,
            properties = DialogProperties(
                dismissOnBackPress = !prompt.force,
                dismissOnClickOutside = !prompt.force
            )
        ) {
            ShareRewardCard(
                prompt = prompt,
                state = state,
                onDismiss = ShareRewardManager::dismiss,
                onAction = {
                    if (state.canRetryClaim) {
                        ShareRewardManager.retryClaim()
                    } else {
                        ShareRewardManager.startMomentsShare()
                    }
                }
            )
        }
    }
}

@Composable
private fun ShareRewardCard(
    prompt: SharePrompt,
    state: ShareRewardUiState,
    onDismiss: () -> Unit,
    onAction: () -> Unit
) {
    // The Box lets the close icon overlay the top-right corner of the Column instead of taking a
    // row of its own.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.82f)
            .background(Color.White, RoundedCornerShape(18.dp))
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.ic_share_reward_gift),
                contentDescription = null,
                modifier = Modifier.size(62.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(10.dp))

            // takeIf turns a blank title into null so the elvis applies; a title of "  " or null
            // both show the built-in default.
            Text(
                text = prompt.title?.takeIf { it.isNotBlank() } ?: "解锁今日不限次数",
                color = Color(0xFF101828),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = prompt.message?.takeIf { it.isNotBlank() } ?: "分享至微信朋友圈，即可解锁今日不限识别次数。",
                color = Color(0xFF667085),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )

            Spacer(modifier = Modifier.height(18.dp))

            // While WeChat is opening or a claim is running, the button is disabled, so taps are
            // not delivered and the action cannot be started twice.
            Button(
                onClick = onAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = !state.isOpeningWechat && !state.isClaiming,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1677FF),
                    contentColor = Color.White,
                    disabledContainerColor = Color(0xFF9CC5FF),
                    disabledContentColor = Color.White
                )
            ) {
                // The spinner replaces the label whenever either busy flag is set, matching the
                // disabled state above.
                if (state.isOpeningWechat || state.isClaiming) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The elvis binds inside the else branch, so the retry label wins whenever
                    // canRetryClaim is true; otherwise a non-blank buttonText is shown, else the
                    // default.
                    Text(
                        text = if (state.canRetryClaim) "重试领取奖励" else prompt.buttonText?.takeIf { it.isNotBlank() } ?: "立即分享",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        // Forced prompts get no close icon, and with the dialog's dismiss options also off, this
        // card offers no way out except the action button.
        if (!prompt.force) {
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(36.dp)
            ) {
                Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color(0xFF98A2B3))
            }
        }
    }
}

/**
 * Puts the card on a translucent dark backdrop that mimics a dialog scrim, using a default
 * ShareRewardUiState and a sample prompt.
 */
@Preview(showBackground = true)
@Composable
private fun ShareRewardCardPreview() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x75000000)),
        contentAlignment = Alignment.Center
    ) {
        ShareRewardCard(
            prompt = SharePrompt(
                true,
                false,
                title = "解锁今日不限次数",
                message = "分享至微信朋友圈，今天即可不限次数识别。",
                buttonText = "立即分享"
            ),
            state = ShareRewardUiState(),
            onDismiss = {},
            onAction = {}
        )
    }
}
