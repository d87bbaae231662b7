/*
 * Renders the body of a dialog for adding or editing a manual count label. It shows a title, a
 * single-line name field, a grid of color swatches, an optional error line, an optional delete
 * button and a cancel/confirm footer. It keeps no state of its own: the caller supplies every
 * value, and every user action goes back through a callback, so the caller must recompose with the
 * new name, color or error. Swatches come from MANUAL_LABEL_COLORS in rows of four. Colors already
 * taken by other labels in the list are dimmed and cannot be clicked.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.toComposeColor

/**
 * isEditing only switches the title text, and canDelete alone decides whether the delete button
 * appears. editingId removes the label being edited from the duplicate-color check, so that
 * label's own current color stays selectable.
 */
@Composable
internal fun ManualLabelEditorContent(
    isEditing: Boolean,
    name: String,
    onNameChange: (String) -> Unit,
    error: String?,
    canDelete: Boolean,
    onDelete: () -> Unit,
    labels: List<ManualCountLabel>,
    selectedColor: String,
    onColorChange: (String) -> Unit,
    editingId: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 19.dp),
        ) {
            Text(
                text = if (isEditing) "编辑标签" else "添加标签",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF16181B),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
            Spacer(modifier = Modifier.height(19.dp))
            // The field has no placeholder or decoration. Typed text shows only once the caller
            // passes the new string back as name through onNameChange.
            BasicTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(Color(0xFFF3F4F6), RoundedCornerShape(14.dp))
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(color = Color(0xFF26292E), fontSize = 14.sp),
            )
            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = "标签颜色",
                color = Color(0xFF626A75),
                fontSize = 17.sp,
            )
            Spacer(modifier = Modifier.height(13.dp))
            // chunked(4) splits the palette into rows of at most four, so 10 colors give rows of
            // 4, 4 and 2. SpaceBetween pushes a two-swatch last row to the two edges rather than
            // aligning it under the columns above.
            MANUAL_LABEL_COLORS.chunked(4).forEachIndexed { rowIndex, rowColors ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    rowColors.forEach { color ->
                        // A color already used by another label can't be picked again
                        val duplicatedColor = labels.any {
                            // The match ignores case, so "#FF0000" and "#ff0000" count as the same
                            // color. Any other label holding the color blocks it.
                            it.id != editingId && it.color.equals(color, ignoreCase = true)
                        }
                        // The selection match also ignores case. If selectedColor is not in the
                        // palette, no swatch shows a check.
                        val selected = selectedColor.equals(color, ignoreCase = true)
                        // The border is applied before the 3dp padding, so a selected swatch shows
                        // a 40dp ring around a 34dp filled disc. A duplicated color is drawn at
                        // 22% alpha with clicking disabled. It still shows the check if
                        // selectedColor already equals it.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .then(if (selected) Modifier.border(2.dp, color.toComposeColor(), CircleShape) else Modifier)
                                .padding(3.dp)
                                .clip(CircleShape)
                                .background(color.toComposeColor().copy(alpha = if (duplicatedColor) 0.22f else 1f))
                                .clickable(enabled = !duplicatedColor) { onColorChange(color) },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (selected) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = "已选择",
                                    modifier = Modifier.size(17.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
                // Only the gap after the first row is added; any later rows follow with no spacer.
                if (rowIndex == 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }
            // The spacer and red text appear whenever error is non-null, even if the string is
            // empty.
            error?.let {
                Spacer(modifier = Modifier.height(9.dp))
                Text(text = it, color = Color(0xFFFF3B30), fontSize = 11.sp)
            }
            // onDelete is invoked straight from the button with no confirmation step here.
            if (canDelete) {
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .height(38.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color(0xFFFFF1F1),
                        contentColor = Color(0xFFFF3B30),
                    ),
                ) {
                    Text(
                        text = "删除标签",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFE7E8EA))
        // The two footer buttons each take weight 1f, so they split the width left after the 1dp
        // divider equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(43.dp),
        ) {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("取消", color = Color(0xFF454750), fontSize = 15.sp)
            }
            VerticalDivider(
                thickness = 1.dp,
                color = Color(0xFFE7E8EA),
            )
            // onConfirm takes no arguments, so the caller checks its own name and color state and
            // reports any problem back through error.
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("完成", color = Color(0xFF4184FF), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
