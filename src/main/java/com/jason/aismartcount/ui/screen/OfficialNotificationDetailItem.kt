/*
 * Draws one official notification's detail as a full-width white card with 12dp rounded corners,
 * meant to be called from inside a lazy list item and holding the notification, link and open-link
 * handler fixed at construction.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jason.aismartcount.data.model.OfficialNotificationItem

class OfficialNotificationDetailItem(
    private val item: OfficialNotificationItem,
    private val actionUrl: String,
    private val onOpenUrl: (String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        val shape = RoundedCornerShape(12.dp)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = shape
        ) {
            // The constructor values pass through unchanged, so the caller's onOpenUrl decides
            // what happens when the body opens a link.
            OfficialNotificationDetailBody(
                item = item,
                actionUrl = actionUrl,
                onOpenUrl = onOpenUrl
            )
        }
    }
}
