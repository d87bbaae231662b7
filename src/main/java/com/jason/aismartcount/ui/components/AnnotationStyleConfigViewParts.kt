package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the slider track for the annotation style view. The track is 2 dp high and always
 * enabled, using SheetAccentBlue for the active side and SheetDivider for the inactive side.
 */
object AnnotationStyleConfigViewParts {

    /**
     * Slider track style.
     */
    internal val sliderTrack: @Composable (SliderState) -> Unit = { state ->
        SliderDefaults.Track(
            sliderState = state,
            modifier = Modifier.height(2.dp),
            enabled = true,
            colors = SliderDefaults.colors(
                activeTrackColor = SheetAccentBlue,
                inactiveTrackColor = SheetDivider
            )
        )
    }
}
