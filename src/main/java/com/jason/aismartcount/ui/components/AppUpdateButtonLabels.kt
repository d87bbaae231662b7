package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed button labels for the update prompt: "update later" and "update now".
 */
object AppUpdateButtonLabels {

    /**
     * 按钮文本 - 稍后更新
     */
    internal val updateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "稍后更新")
    }

    /**
     * 按钮文本 - 立即更新
     */
    internal val updateNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "立即更新")
    }
}
