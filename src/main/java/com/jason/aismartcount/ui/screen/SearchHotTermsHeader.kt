/*
 * Renders the hot-search heading as one styled text line in the search colour scheme.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The LazyItemScope receiver means this header can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.SearchHotTermsHeader() {
    // The emoji and the title are a single string, so they wrap and scale together.
    Text(
        "🔥  热门搜索",
        color = SearchPrimaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}
