package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared content for the mask config view, each created once and reused. The slider track
 * is 2 dp like the annotation track, but uses fixed colors: 0xFF007AFF for the active side and
 * gray at 20% alpha for the inactive side. The reset icon is 12 dp and tinted black. The cancel
 * and confirm icons are 20 dp, take no explicit tint, and need a RowScope receiver.
 */
object MaskConfigViewParts {

    /**
     * Slider track style.
     */
    internal val sliderTrack: @Composable (SliderState) -> Unit = { state ->
        SliderDefaults.Track(
            sliderState = state,
            modifier = Modifier.height(2.dp),
            enabled = true,
            colors = SliderDefaults.colors(
                activeTrackColor = Color(0xFF007AFF),
                inactiveTrackColor = Color.Gray.copy(alpha = 0.2f)
            )
        )
    }

    /**
     * 重置按钮图标
     */
    internal val resetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "重置",
            modifier = Modifier.size(12.dp),
            tint = Color.Black
        )
    }

    /**
     * 取消按钮图标
     */
    internal val cancelIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "取消",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * 确认按钮图标
     */
    internal val confirmIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "确认",
            modifier = Modifier.size(20.dp)
        )
    }
}
