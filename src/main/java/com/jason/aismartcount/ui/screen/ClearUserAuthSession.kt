/*
 * Suspending wrapper asking the user manager to clear its auth session.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.manager.UserManager

suspend fun clearUserAuthSession(userManager: UserManager) {
    userManager.clearAuthSession()
}
