/*
 * Holds the dots, labels and active label id captured together as one manual-count undo step.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountLabel

internal data class ManualUndoSnapshot(
    val dots: List<Dot>,
    val labels: List<ManualCountLabel>,
    val activeLabelId: String
)
