/*
 * Renders a row of single-digit boxes for entering a numeric code. The caller owns the digit list
 * and the focus requesters, and this composable only reports new lists through onCodeDigitsChange.
 * Typing advances focus, and a multi-digit paste spreads across the boxes from the current one.
 * Backspace on an empty box clears the previous box and moves to it. Filling the last box, or
 * receiving a valid six-digit autoFillCode, hides the keyboard and calls onCodeComplete, with
 * focus and completion deferred by short coroutine delays.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 验证码输入框（6位独立输入）
 */
@Composable
fun VerificationCodeInput(
    codeDigits: List<String>,
    onCodeDigitsChange: (List<String>) -> Unit,
    focusRequesters: List<FocusRequester>,
    modifier: Modifier = Modifier,
    onCodeComplete: (() -> Unit)? = null,
    autoFillCode: String? = null
) {
    // Jobs launched in this scope are cancelled when the composable leaves composition, so pending
    // focus moves never run afterwards.
    val coroutineScope = rememberCoroutineScope()
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // Moves focus to the given box (clamped to the valid range) after a short delay
    fun focusIndex(index: Int) {
        coroutineScope.launch {
            delay(50)
            // coerceIn keeps the target inside the list, so index 6 becomes 5 and -1 becomes 0.
            // The 50 ms delay makes the request run after the current input callback has returned.
            focusRequesters[index.coerceIn(0, focusRequesters.lastIndex)].requestFocus()
        }
    }

    // Hides the keyboard and then reports completion, after the same 50 ms delay used for focus
    // moves.
    fun finishInput() {
        coroutineScope.launch {
            delay(50)
            softwareKeyboardController?.hide()
            onCodeComplete?.invoke()
        }
    }

    // 自动填入验证码
    LaunchedEffect(autoFillCode) {
        // Only a string of exactly six digits is applied, and anything else is ignored. The effect
        // restarts only when autoFillCode changes, so the same code passed again does nothing. For
        // example, "123456" becomes ["1","2","3","4","5","6"].
        if (autoFillCode != null && autoFillCode.length == 6 && autoFillCode.all { it.isDigit() }) {
            onCodeDigitsChange(autoFillCode.map { it.toString() })
            coroutineScope.launch {
                delay(100)
                // Index 5 is treated as the last box here, as in the IME action and the
                // single-digit branch below.
                focusRequesters[5].requestFocus()
                softwareKeyboardController?.hide()
                onCodeComplete?.invoke()
            }
        }
    }

    // weight(1f) on each box shares the row width equally after the 8 dp gaps.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Boxes are indexed by position, so focusRequesters needs an entry for every index in
        // codeDigits.
        codeDigits.forEachIndexed { index, digit ->
            val isFocused = remember { mutableStateOf(false) }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F5F5))
                    .then(
                        if (isFocused.value) {
                            // The accent border appears only while this box holds focus, as
                            // tracked by onFocusChanged below.
                            Modifier.border(1.5.dp, Color(0xFF667EEA), RoundedCornerShape(8.dp))
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // decorationBox draws only the raw text field, so all styling comes from the
                // enclosing Box. The Done action on the last box completes immediately, without
                // delay and whether or not every box is filled.
                BasicTextField(
                    value = digit,
                    onValueChange = { newValue ->
                        val filtered = newValue.filter { it.isDigit() }
                        if (filtered.length > 1) {
                            // This branch covers a paste or typing into an already filled box. For
                            // example, at index 2, pasting "98765" writes 9, 8, 7 and 6 into
                            // indices 2 to 5 and drops the 5.
                            val newCodeDigits = codeDigits.toMutableList()
                            filtered.take(6 - index).forEachIndexed { i, c ->
                                newCodeDigits[index + i] = c.toString()
                            }
                            onCodeDigitsChange(newCodeDigits)
                            // The whole list is scanned, so an empty box before the current index
                            // still takes focus ahead of finishing.
                            val firstEmptyIndex = newCodeDigits.indexOfFirst { it.isEmpty() }
                            if (firstEmptyIndex == -1) {
                                finishInput()
                            } else {
                                focusIndex(firstEmptyIndex)
                            }
                        } else {
                            val newCodeDigits = codeDigits.toMutableList()
                            // Non-digit input filters away, so typing "a" into an empty box leaves
                            // it "". Typing "a" into a box holding "3" keeps "3".
                            newCodeDigits[index] = filtered
                            onCodeDigitsChange(newCodeDigits)

                            // Clearing a box does not move focus. Moving back happens only through
                            // the backspace handler, when the box is already empty.
                            if (filtered.isNotEmpty() && index < 5) {
                                focusIndex(index + 1)
                            } else if (filtered.isNotEmpty() && index == 5) {
                                finishInput()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(focusRequesters[index])
                        .onFocusChanged { isFocused.value = it.isFocused }
                        .onKeyEvent { event ->
                            if (event.key == Key.Backspace && digit.isEmpty() && index > 0) {
                                // Backspace on an empty box clears the previous box and focuses
                                // it, and returning true consumes the key. On box 0 or a filled
                                // box, false lets normal deletion proceed.
                                val newCodeDigits = codeDigits.toMutableList()
                                newCodeDigits[index - 1] = ""
                                onCodeDigitsChange(newCodeDigits)
                                focusIndex(index - 1)
                                true
                            } else false
                        },
                    textStyle = TextStyle(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.Black,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = if (index == 5) ImeAction.Done else ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            softwareKeyboardController?.hide()
                            onCodeComplete?.invoke()
                        }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Color(0xFF667EEA)),
                    decorationBox = { innerTextField ->
                        innerTextField()
                    }
                )
            }
        }
    }
}
