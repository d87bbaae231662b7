package com.jason.aismartcount.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.model.MaterialNamedGroup
import kotlin.math.abs

/**
 * Swipes horizontally across the list to move the highlighted group to a neighbour.
 */
internal suspend fun PointerInputScope.detectAllListDragGestures(
    allSections: List<MaterialNamedGroup>,
    highlightedGroupId: MutableState<String?>
) {
    val dragThreshold = 72.dp.toPx()
    // Totals are reset on start, end and cancel so one drag never inherits another's offset.
    var dragX = 0f
    var dragY = 0f

    detectDragGestures(
        onDragStart = {
            dragX = 0f
            dragY = 0f
        },
        onDragEnd = {
            // A mostly horizontal swipe past the threshold moves to the neighbouring group
            if (abs(dragX) > abs(dragY) * 1.4f && abs(dragX) > dragThreshold) {
                // A left swipe picks the next group. With dragX −100 px and dragY 50 px, 100 > 70
                // qualifies if above the threshold.
                selectAdjacentGroup(allSections, highlightedGroupId, direction = if (dragX < 0f) 1 else -1)
            }
            dragX = 0f
            dragY = 0f
        },
        onDragCancel = {
            dragX = 0f
            dragY = 0f
        }
    ) { change, offset ->
        dragX += offset.x
        dragY += offset.y
        // Claim the gesture once it is clearly horizontal so the list does not scroll
        if (abs(dragX) > 18.dp.toPx() && abs(dragX) > abs(dragY) * 1.3f) {
            // Consumed changes stop the enclosing list from scrolling during this drag.
            change.consume()
        }
    }
}
