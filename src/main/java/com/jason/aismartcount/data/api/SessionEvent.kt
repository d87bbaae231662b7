package com.jason.aismartcount.data.api

/**
 * 会话事件：由 TokenRefreshInterceptor 发出，SessionEventCollector 以 Toast 展示 message，
 * Expired / Replaced 时回到登录页。
 */
sealed class SessionEvent(val message: String) {
    object Expired : SessionEvent("登录已过期，请重新登录")
    object Replaced : SessionEvent("账号已在其他设备登录，请重新登录")
    object ServiceBusy : SessionEvent("服务繁忙，请稍后再试")
    object NetworkUnavailable : SessionEvent("网络不可用，请检查网络连接")
}
