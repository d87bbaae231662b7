/*
 * Supplies a fixed vertical gap between items of the hot-search list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed 10dp vertical gap, usable only inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.SearchHotTermsSpacer() {
    // The height is given in dp, so the gap scales with screen density rather than staying a fixed
    // pixel count.
    Spacer(Modifier.height(10.dp))
}
