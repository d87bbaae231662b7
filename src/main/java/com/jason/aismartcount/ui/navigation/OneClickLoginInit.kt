package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jason.aismartcount.utils.OneClickLoginManager

internal class OneClickLoginInit(
    private val oneClickLoginManager: OneClickLoginManager,
    private val localLoginState: MutableState<Boolean?>,
    private val sdkInitState: State<Boolean?>
) {

    // Initialize the SDK only when not logged in locally and no init result exists yet
    operator fun invoke() {
        // A null login state still counts as unknown and skips init; the null result check keeps
        // repeat calls from re-initializing.
        if (localLoginState.value == false && sdkInitState.value == null) {
            oneClickLoginManager.initialize()
        }
    }
}
