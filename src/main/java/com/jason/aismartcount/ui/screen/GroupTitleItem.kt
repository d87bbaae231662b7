/*
 * Renders GroupTitle for the one group supplied at construction, so each instance serves a single
 * heading in a lazy list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.MaterialNamedGroup

internal class GroupTitleItem(
    private val group: MaterialNamedGroup
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupTitle(group = group)
    }
}
