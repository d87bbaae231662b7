/*
 * Shows a fixed-size clear icon with an accessibility description; any click handling is supplied
 * by the caller.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With no tint given, the icon takes its color from the surrounding content color.
 */
@Composable
internal fun SearchClearIcon() {
    // The size modifier keeps the icon at 18dp whatever its container offers.
    Icon(
        Icons.Default.Clear,
        "清空",
        Modifier.size(18.dp)
    )
}
