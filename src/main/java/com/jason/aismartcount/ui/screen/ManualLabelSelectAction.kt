/*
 * Wraps a selection callback and one label as a no-argument action that passes only the label's id
 * to the callback.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.ManualCountLabel

internal class ManualLabelSelectAction(
    private val onSelect: (String) -> Unit,
    private val label: ManualCountLabel,
) : () -> Unit {
    override fun invoke() {
        onSelect(label.id)
    }
}
