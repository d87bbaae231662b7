/*
 * Draws the search screen's back arrow, with an accessibility description and the shared
 * SearchPrimaryText tint.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The auto-mirrored arrow flips in right-to-left layouts without manual handling.
 */
@Composable
internal fun SearchBackIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "返回",
        tint = SearchPrimaryText
    )
}
