/*
 * Draws a full-screen black overlay at 50% alpha, and a tap anywhere on it sets the shared sidebar
 * flag to false. As an AnimatedVisibilityScope extension, it can only be called inside
 * AnimatedVisibility content.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun AnimatedVisibilityScope.SidebarScrim(
    showSidebar: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable {
                showSidebar.value = false
            }
    )
}
