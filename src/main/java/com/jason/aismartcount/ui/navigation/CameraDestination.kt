/*
 * Hosts the camera screen and maps each of its buttons to a navigation action on the shared
 * controller. Most callbacks push a route on top of Camera. The two login callbacks differ in
 * whether Camera is cleared from the back stack first.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.CameraScreen

/**
 * Main camera screen composable
 */
@Composable
internal fun CameraDestination(navController: NavHostController) {
    // Each callback is remembered with navController as the key, so its lambda instance stays the
    // same across recompositions and is rebuilt only when a different controller is passed in.
    CameraScreen(onLoginClick = remember(navController) {
        ({
            // Camera is removed from the back stack once the login flow starts
            navController.navigate(Screen.LoginEntry.route) {
                popUpTo(Screen.Camera.route) {
                    // Inclusive pops the Camera entry itself as well as anything above it, so Back
                    // from login cannot return here.
                    inclusive = true
                }
            }
        })
    }, onHistoryClick = remember(navController) {
        ({
            // History, forms, settings, feedback, tutorial and messages are plain pushes, so Back
            // from any of them returns to Camera.
            navController.navigate(Screen.History.route)
        })
    }, onFormsClick = remember(navController) {
        ({
            // Forms opens the form history list rather than a single form.
            navController.navigate(Screen.FormHistory.route)
        })
    }, onSettingsClick = remember(navController) {
        ({
            navController.navigate(Screen.Settings.route)
        })
    }, onFeedbackClick = remember(navController) {
        ({
            navController.navigate(Screen.Feedback.route)
        })
    }, onTutorialClick = remember(navController) {
        ({
            navController.navigate(Screen.Tutorial.route)
        })
    }, onMessagesClick = remember(navController) {
        ({
            navController.navigate(Screen.MessageNotifications.route)
        })
    }, onLoginClickAction = remember(navController) {
        ({
            // Unlike onLoginClick, nothing is popped here, so Camera stays on the back stack
            // underneath login.
            navController.navigate(Screen.LoginEntry.route)
        })
    }, onMemberClick = remember(navController) {
        ({
            // Membership center is also pushed above Camera, with no arguments in its route.
            navController.navigate(Screen.MembershipCenter.route)
        })
    })
}
