/*
 * Callable that jumps the held list state straight to a fixed item index, without animation.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToSectionAction(
    private val sectionListState: LazyListState,
    private val index: Int
) {

    /**
     * Suspends until the scroll completes.
     */
    suspend operator fun invoke() {
        sectionListState.scrollToItem(index)
    }
}
