/*
 * Shows the form's notes as black bodyLarge text, exactly as stored; empty notes render an empty
 * Text with no placeholder.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jason.aismartcount.data.model.FormModel

@Composable
internal fun FormDetailNotesContent(formData: FormModel) {
    Text(
        text = formData.notes,
        color = Color.Black,
        style = MaterialTheme.typography.bodyLarge
    )
}
