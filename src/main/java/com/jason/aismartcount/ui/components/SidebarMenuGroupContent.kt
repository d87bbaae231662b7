/*
 * Builds the sidebar's menu group as a column of MenuItem rows: settings, form history, feedback,
 * an optional share entry, tutorial and message notifications. Each row's click first calls
 * onDismiss and then that row's own action. The class only holds the callbacks and flags passed to
 * its constructor, and its ColumnScope extension emits the rows. The top-level MenuGroupContent
 * function builds a class instance from its arguments and calls that extension inside the caller's
 * column.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * 侧边栏菜单分组内容
 */
class SidebarMenuGroupContent(
    private val onDismiss: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToHistory: () -> Unit,
    private val onNavigateToFeedback: () -> Unit,
    private val shareAppEnabled: Boolean,
    private val onShareApp: () -> Unit,
    private val onNavigateToTutorial: () -> Unit,
    private val hasUnreadMessageNotification: Boolean,
    private val isLoggedIn: State<Boolean>,
    private val onNavigateToMessageNotifications: () -> Unit,
    private val onNavigateToLogin: () -> Unit
) {
    /**
     * Rows are emitted in a fixed order. Each click lambda is wrapped in remember, keyed on the
     * callbacks it captures, so the same lambda instance is reused across recompositions until one
     * of those callbacks changes.
     */
    @Composable
    fun ColumnScope.MenuGroupContent() {
        // 系统设置
        MenuItem(
            icon = Icons.Default.Settings,
            label = "系统设置",
            iconColor = Color.Gray,
            hasRedDot = false,
            onClick = remember(onDismiss, onNavigateToSettings) {
                {
                    // Every row uses this order: the sidebar is dismissed first, and only then
                    // does the destination callback run.
                    onDismiss()
                    onNavigateToSettings()
                }
            }
        )

        // 表单历史
        MenuItem(
            icon = Icons.Default.Description,
            label = "表单历史",
            iconColor = Color(0xFFAF52DE),
            hasRedDot = false,
            onClick = remember(onDismiss, onNavigateToHistory) {
                {
                    onDismiss()
                    onNavigateToHistory()
                }
            }
        )

        // 意见反馈
        MenuItem(
            icon = Icons.Default.Feedback,
            label = "意见反馈",
            iconColor = Color(0xFFFF9500),
            hasRedDot = false,
            onClick = remember(onDismiss, onNavigateToFeedback) {
                {
                    onDismiss()
                    onNavigateToFeedback()
                }
            }
        )

        // 分享应用
        if (shareAppEnabled) {
            // When shareAppEnabled is false, this row is not emitted at all. The column then shows
            // five rows instead of six.
            MenuItem(
                icon = Icons.Default.Share,
                label = "分享应用",
                iconColor = Color(0xFF34C759),
                hasRedDot = false,
                onClick = remember(onDismiss, onShareApp) {
                    {
                        onDismiss()
                        onShareApp()
                    }
                }
            )
        }

        // 使用教程
        MenuItem(
            icon = Icons.Default.Lightbulb,
            label = "使用教程",
            iconColor = Color(0xFFFFCC00),
            hasRedDot = false,
            onClick = remember(onDismiss, onNavigateToTutorial) {
                {
                    onDismiss()
                    onNavigateToTutorial()
                }
            }
        )

        // 消息通知
        MenuItem(
            icon = Icons.Default.Notifications,
            label = "消息通知",
            iconColor = Color(0xFF007AFF),
            hasRedDot = hasUnreadMessageNotification,
            onClick = remember(onDismiss, isLoggedIn, onNavigateToMessageNotifications, onNavigateToLogin) {
                {
                    onDismiss()
                    // The login state is read through .value when the user taps, not during
                    // composition, so the branch follows the state at the moment of the click.
                    // Because remember is keyed on the State object rather than on its value, a
                    // login change does not rebuild the lambda.
                    if (isLoggedIn.value) {
                        onNavigateToMessageNotifications()
                    } else {
                        onNavigateToLogin()
                    }
                }
            }
        )
    }
}

/** The menu group as SidebarAnimatedContent lays it out: [SidebarMenuGroupContent] with these callbacks. */
@Composable
internal fun ColumnScope.MenuGroupContent(
    onDismiss: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    shareAppEnabled: Boolean,
    onShareApp: () -> Unit,
    onNavigateToTutorial: () -> Unit,
    hasUnreadMessageNotification: Boolean,
    isLoggedIn: State<Boolean>,
    onNavigateToMessageNotifications: () -> Unit,
    onNavigateToLogin: () -> Unit
) {
    // A new SidebarMenuGroupContent is built on each composition of this function, so it always
    // carries the current arguments. It holds nothing beyond these constructor values.
    val content = SidebarMenuGroupContent(
        onDismiss, onNavigateToSettings, onNavigateToHistory, onNavigateToFeedback, shareAppEnabled, onShareApp,
        onNavigateToTutorial, hasUnreadMessageNotification, isLoggedIn, onNavigateToMessageNotifications, onNavigateToLogin
    )
    // The member extension needs two receivers: the surrounding ColumnScope and the content
    // instance. with supplies content as the dispatch receiver so that the argument-less
    // MenuGroupContent call resolves.
    with(content) { MenuGroupContent() }
}
