/*
 * Wraps the CarrierAuth SDK. initialize publishes the SDK's init result in sdkInitState.
 * showLoginPage opens the authorization page and sets authPageShown to true when the SDK reports
 * the page as shown. It passes token, switch and close events on to the caller's callbacks.
 */
package com.jason.aismartcount.utils

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import standin.carrier.CarrierAuth

/**
 * 运营商一键登录：初始化 SDK（结果 null 未定 / true 可用 / false 不可用），弹出授权页并回传 token。
 */
class OneClickLoginManager(context: Context) {
    /**
     * Built from the application context, so the manager keeps no Activity. An Activity is passed
     * only to showLoginPage.
     */
    private val sdk = CarrierAuth(context.applicationContext)

    private val _sdkInitState = MutableStateFlow<Boolean?>(null)
    val sdkInitState: StateFlow<Boolean?> = _sdkInitState.asStateFlow()

    private val _authPageShown = MutableStateFlow(false)
    val authPageShown: StateFlow<Boolean> = _authPageShown.asStateFlow()

    fun initialize() {
        _sdkInitState.value = sdk.init()
    }

    fun showLoginPage(
        activity: Activity,
        onToken: (String) -> Unit,
        onSwitchToOtherLogin: () -> Unit,
        onClose: () -> Unit
    ) {
        sdk.openAuthPage(activity, object : CarrierAuth.Listener {
            override fun pageShown() {
                // Set from the SDK's listener rather than when openAuthPage is called, so it stays
                // false if the page never appears.
                _authPageShown.value = true
            }
            override fun tokenReady(token: String) = onToken(token)
            override fun otherWay() = onSwitchToOtherLogin()
            override fun closed() = onClose()
        })
    }
}
