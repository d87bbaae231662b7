/*
 * Acts as the collector for a flow of session events. Each emitted event is handled in order on
 * the collecting coroutine.
 */
package com.jason.aismartcount.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.jason.aismartcount.data.api.SessionEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 会话事件收集器，监听全局会话事件
 * - 所有事件：短暂 Toast 提示事件消息
 * - Expired / Replaced：另外跳转到登录页，并清空整个返回栈
 */
class SessionEventCollector(
    private val context: Context,
    private val navController: NavHostController
) : FlowCollector<SessionEvent> {
    override suspend fun emit(event: SessionEvent) {
        Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
        if (event is SessionEvent.Expired || event is SessionEvent.Replaced) {
            navController.navigate(Screen.LoginEntry.route) {
                // Popping up to the graph id inclusively clears every destination, so back from
                // login cannot reach screens that needed the ended session.
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
