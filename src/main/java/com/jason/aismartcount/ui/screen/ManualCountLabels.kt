/*
 * Supplies the manual-count label palette as hex strings, a single row for a label's menu, and the
 * history entry for a saved manual count. The history entry gets its total from the record's dots.
 * It then lists each label with its colour dot and its own count, shows the record's update time,
 * and gives the whole record to onDelete when the delete button is tapped. Nothing here holds
 * state: every value shown is read from the parameters on each composition.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import com.jason.aismartcount.data.model.toComposeColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The palette of manual-count labels, one colour per label (ManualCountRules.MAX_LABELS). */
internal val MANUAL_LABEL_COLORS: List<String> = listOf(
    "#FF3B30", "#FF9500", "#FFCC00", "#34C759",
    "#00C7BE", "#007AFF", "#5856D6", "#AF52DE",
)

/** One row of a label's menu. */
@Composable
internal fun ManualLabelMenuItem(
    text: String,
    icon: ImageVector,
    enabled: Boolean = true,
    contentColor: Color = Color(0xFF26292E),
    onClick: () -> Unit,
) {
    // Disabled rows keep the caller's hue but drop to 35% alpha, and icon and text share this
    // value so they dim together. For example, the default 0xFF26292E keeps its RGB with alpha
    // 0.35.
    val color = if (enabled) contentColor else contentColor.copy(alpha = 0.35f)
    // clickable comes before padding, so the padded area is part of the touch target; with enabled
    // = false the row ignores taps.
    Row(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the Text beside the icon already carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = color)
        // Fixed 9dp gap between the 17dp icon and the label.
        Spacer(Modifier.width(9.dp))
        // Text uses the same derived color as the icon, so a disabled row fades as a whole.
        Text(text, color = color, fontSize = 14.sp)
    }
}

/** A saved manual count in the local history: its labels, count and time, and a delete button. */
@Composable
internal fun ManualHistoryRecordContent(
    record: ManualCountHistoryRecord,
    onDelete: (ManualCountHistoryRecord) -> Unit,
) {
    // The end padding is smaller than the start padding because the IconButton at the row's end
    // brings its own touch padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes weight 1f, so it fills all width not used by the delete button.
        Column(modifier = Modifier.weight(1f)) {
            // The total is every dot in the record. A dot whose manualLabelId matches no entry in
            // labels still counts here, but it appears under no label below.
            Text("共 ${record.dots.size} 个", color = Color(0xFF16181B), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(4.dp))
            // One chip per label: an 8dp coloured circle followed by "name×count", spaced 8dp
            // apart.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // sortedWith returns a new list in ManualCountLabelComparator order; record.labels
                // itself is left unchanged.
                record.labels.sortedWith(ManualCountLabelComparator()).forEach { label ->
                    Spacer(Modifier.size(8.dp).background(label.color.toComposeColor(), CircleShape))
                    // Each label's count scans all dots for its id, so labels A and B with dots
                    // [A, A, B] show "A×2" and "B×1"; the work grows with labels times dots.
                    Text("${label.name}×${record.dots.count { it.manualLabelId == label.id }}", color = Color(0xFF626A75), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.size(4.dp))
            // updatedAt is read as epoch milliseconds and formatted as yyyy-MM-dd HH:mm in the
            // device's default time zone and locale; a new formatter is built on each composition.
            Text(
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.updatedAt)),
                color = Color(0xFF9AA0A8),
                fontSize = 11.sp,
            )
        }
        // The delete icon is reused from RecognitionResultStaticContent, and onDelete receives the
        // whole record, not just an id.
        IconButton(onClick = { onDelete(record) }, content = RecognitionResultStaticContent.deleteLocalRecordIcon)
    }
}
