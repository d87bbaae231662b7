/*
 * Opens the note screen for a count conversion id read from the route, and pops the entry on
 * dismiss.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.NoteScreen

/**
 * 笔记页。
 *
 * @param navController 上层导航控制器。
 */
internal class NoteDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The arguments bundle or the "countConvertId" key may be absent. Either way the screen
        // still gets a non-null id instead of failing.
        val countConvertId = backStackEntry.arguments?.getString("countConvertId") ?: ""
        // Dismissing returns to the history detail screen that pushes the note route.
        NoteScreen(
            countConvertId = countConvertId,
            onDismiss = { navController.popBackStack() },
        )
    }
}
