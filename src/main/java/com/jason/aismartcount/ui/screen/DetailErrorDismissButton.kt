package com.jason.aismartcount.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * A TextButton that clears the error message via [detailErrorMessage] when the user
 * dismisses it.
 */
internal class DetailErrorDismissButton(
    private val detailErrorMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke() {

        // Setting the state to null is the only effect. Nothing else is reset when the user
        // acknowledges the error.
        TextButton(onClick = { detailErrorMessage.value = null }) { Text("知道了") }

    }
}
