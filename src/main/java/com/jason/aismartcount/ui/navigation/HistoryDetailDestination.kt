/*
 * Shows one history record, taking its id from the route arguments. Back pops the entry, and note
 * taps push a note route built from a count conversion id.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.HistoryDetailScreen

/**
 * History detail screen composable
 */
@Composable
internal fun HistoryDetailDestination(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A missing arguments bundle or an absent "recordId" both fall back to an empty string, so the
    // screen never receives null.
    val recordId = backStackEntry.arguments?.getString("recordId") ?: ""
    // The remembered lambdas capture only navController, so keying on it alone is enough.
    HistoryDetailScreen(recordId = recordId, onBackClick = remember(navController) {
        ({
            // Pops only the detail entry, returning to the history list that pushed it.
            navController.popBackStack()
        })
    }, onNoteClick = remember(navController) {
        ({ countConvertId: String ->
            navController.navigate(Screen.Note.createRoute(countConvertId))
        })
    })
}
