/*
 * Sets the shared login flag from token storage, moving it from null (unknown) to true or false.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocalLoginStateLoader(
    private val userManager: UserManager,
    private val localLoginState: MutableState<Boolean?>
) {

    // A stored token means the user is already logged in locally
    suspend operator fun invoke() {
        // The token lookup runs on the IO dispatcher, then the flag is written back on the
        // caller's context.
        val hasToken = withContext(Dispatchers.IO) {
            userManager.getToken() != null
        }
        localLoginState.value = hasToken
    }
}
