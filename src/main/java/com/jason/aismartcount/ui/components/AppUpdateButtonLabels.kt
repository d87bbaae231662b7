package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed button labels for the update prompt: lambda-1 says "update later" and lambda-2 says
 * "update now".
 */
object `ComposableSingletons$AppUpdateCheckHostKt` {

    /**
     * Lambda-1: 按钮文本 - 稍后更新
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "稍后更新")
    }

    /**
     * Lambda-2: 按钮文本 - 立即更新
     */
    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = "立即更新")
    }
}
