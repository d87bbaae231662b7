/*
 * Renders a full-width, 50 dp tall button with rounded corners that invokes onFeedback when
 * tapped. Its label asks for the current search query to be added as a type, and the query is read
 * from the supplied UI state each time the item composes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.MaterialSearchUiState

private class FeedbackButtonItem(
    private val onFeedback: () -> Unit,
    private val state: MaterialSearchUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Button(
            onClick = onFeedback,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SearchAccent
            )
        ) {
            // The query is trimmed and then cut to 16 characters. For example, "  copper wire  "
            // shows as "copper wire", and a 20-character query keeps only its first 16 characters.
            Text(
                text = "申请增加“${state.query.trim().take(16)}”类型",
                fontSize = 16.sp
            )
        }
    }
}
