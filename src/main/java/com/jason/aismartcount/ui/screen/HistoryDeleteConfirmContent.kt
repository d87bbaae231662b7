/*
 * Draws a centred confirmation card for deleting one history record, to be placed in whatever
 * overlay the caller shows while its flag is true. The buttons write to the caller's two holders
 * and leave the deletion itself to HistoryViewModel.deleteRecord. A failed delete comes back as a
 * message, which is shown through the caller's snackbar host in the caller's coroutine scope.
 * recordInfo is printed verbatim under the question.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirmation content for deleting one record. The caller owns the visibility flag and the
 * pending id, and both buttons reset them to false and null.
 */
@Composable
internal fun HistoryDeleteConfirmContent(
    viewModel: HistoryViewModel,
    coroutineScope: CoroutineScope,
    showDeleteDialogState: MutableState<Boolean>,
    pendingDeleteIdState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    recordInfo: String
) {
    // The full-size Box centres the card, and the card takes 85% of the available width.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Dialog card: message area on top, cancel / delete buttons below
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .background(Color(0xFFF2F2F7), RoundedCornerShape(14.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The white message block sits on the grey card. The divider and the button row below
            // keep the same 14.dp corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
                    .padding(vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The explicit newline fixes where the question wraps instead of leaving it to the
                // text width.
                Text(
                    text = "确定要删除\n这条记录吗？",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = Color.Black,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
                // The small gap separates the question from the record details beneath it.
                Spacer(modifier = Modifier.height(8.dp))
                // recordInfo is shown as given. Long text wraps and centres within the 20.dp side
                // padding.
                Text(
                    text = recordInfo,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }
            // The thin divider separates the message block from the buttons and shows the grey
            // card behind it.
            HorizontalDivider(
                thickness = 0.5.dp,
                color = Color.Gray.copy(alpha = 0.2f)
            )
            // Both handlers are wrapped in remember: cancel without keys, and delete keyed on
            // viewModel and coroutineScope. Each one keeps writing to the holders and
            // snackbarHostState it captured when it was first built.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(14.dp))
            ) {
                // The dialog hides and the pending id is dropped together, so a later Delete
                // cannot act on a stale id.
                TextButton(
                    onClick = remember {
                        {
                            showDeleteDialogState.value = false
                            pendingDeleteIdState.value = null
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF007AFF)),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The blue colour marks cancel as the neutral choice, and red marks delete as
                    // the destructive one.
                    Text(text = "取消")
                }
                // The divider is 44.dp tall, the same as the buttons, so it runs the full height
                // of the row.
                VerticalDivider(
                    modifier = Modifier.height(44.dp),
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )
                // Keyed on viewModel and coroutineScope, so a new view model or scope rebuilds
                // this handler.
                TextButton(
                    onClick = remember(viewModel, coroutineScope) {
                        {
                            // The id must be read before the state is cleared two lines below. The
                            // !! means Delete must only be reachable while a pending id is set.
                            val id = pendingDeleteIdState.value!!
                            showDeleteDialogState.value = false
                            pendingDeleteIdState.value = null
                            // The first callback is empty because the dialog is already closed.
                            // The second one receives the error message as a string.
                            viewModel.deleteRecord(
                                id,
                                { },
                                { error ->
                                    coroutineScope.launch {
                                        // showSnackbar suspends, so it needs the launched
                                        // coroutine. SnackbarHostState shows one message at a
                                        // time, so a second error waits for the first to go.
                                        snackbarHostState.showSnackbar(error)
                                    }
                                }
                            )
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF3B30)),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // This is the only control that calls deleteRecord; tapping outside the card
                    // does nothing here.
                    Text(text = "删除")
                }
            }
        }
    }
}
