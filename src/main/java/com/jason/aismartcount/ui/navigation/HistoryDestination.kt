/*
 * Hosts the history list and turns its callbacks into navigation. Record and form taps push detail
 * routes built from their ids. The other actions push fixed routes or pop back.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.HistoryScreen

/**
 * History screen composable
 */
@Composable
internal fun HistoryDestination(navController: NavHostController) {
    // Lambdas are remembered per navController so recomposition keeps passing the same callback
    // instances to HistoryScreen.
    HistoryScreen(onBackClick = remember(navController) {
        ({
            // Back pops this entry, returning to Camera when History was pushed from there.
            navController.popBackStack()
        })
    }, onNavigateToLogin = remember(navController) {
        ({
            // Login is pushed on top of History, so popping it returns to this screen.
            navController.navigate(Screen.LoginEntry.route)
        })
    }, onRecordClick = remember(navController) {
        ({ recordId: String ->
            navController.navigate(Screen.HistoryDetail.createRoute(recordId))
        })
    }, onFormDetailClick = remember(navController) {
        ({ formId: String ->
            navController.navigate(Screen.FormDetail.createRoute(formId))
        })
    }, onCreateFormClick = remember(navController) {
        ({ selectedRecords: List<*> ->
            navController.navigate(Screen.FormCreation.route)
        })
    }, onCategorySettingsClick = remember(navController) {
        ({
            // Category settings is pushed on top, and its dismiss pops back to this list.
            navController.navigate(Screen.CategorySettings.route)
        })
    }, onFeedbackClick = remember(navController) {
        ({
            // Feedback is pushed here just as it is from Camera, so Back from it returns to
            // History.
            navController.navigate(Screen.Feedback.route)
        })
    })
}
