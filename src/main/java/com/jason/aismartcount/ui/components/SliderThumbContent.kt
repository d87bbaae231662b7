/*
 * Renders a slider thumb as a 16dp circle in a fixed blue colour. It shares its interaction source
 * with the parent slider, so pressed and dragged feedback stays in step.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 说明：
// 1) 滑杆的拇指（Thumb）UI，使用 SliderDefaults.Thumb 绘制一个小圆点
// 2) 利用同一个 interactionSource 让 Thumb 的点击态与父 Slider 保持一致
internal class SliderThumbContent(
    private val interactionSource: MutableInteractionSource
) {
    /**
     * Must be called from composition. sliderState fits the thumb lambda's parameter but is not
     * used when drawing.
     */
    @Composable
    fun invoke(sliderState: SliderState) {
        // 作用：
        // - 绘制 16dp 的拇指，使用自定义的拇指颜色
        SliderDefaults.Thumb(
            interactionSource = interactionSource,
            colors = SliderDefaults.colors(thumbColor = Color(0xFF007AFF)),
            modifier = Modifier.size(16.dp)
        )
    }
}
