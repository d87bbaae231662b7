package com.jason.aismartcount.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.MaskType

/**
 * Panel of the mask mode: brush or eraser, brush size (image pixels), undo and redo of strokes,
 * reset, and cancel or confirm of the strokes drawn since mask mode opened.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaskConfigView(
    maskType: MaskType,
    onMaskTypeChange: (MaskType) -> Unit,
    brushSize: Float,
    onBrushSizeChange: (Float) -> Unit,
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onReset: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = maskType == MaskType.Brush, onClick = { onMaskTypeChange(MaskType.Brush) }, label = { Text("画笔") })
            FilterChip(selected = maskType == MaskType.Eraser, onClick = { onMaskTypeChange(MaskType.Eraser) }, label = { Text("橡皮擦") })
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onUndo, enabled = canUndo) { UndoIconContent(canUndo).invoke() }
            IconButton(onClick = onRedo, enabled = canRedo) { RedoIconContent(canRedo).invoke() }
            TextButton(onClick = onReset) {
                MaskConfigViewParts.resetIcon()
                Spacer(Modifier.width(4.dp))
                Text("重置", color = Color.Black, fontSize = 13.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("笔刷大小", fontSize = 13.sp, color = Color(0xFF626A75))
            Spacer(Modifier.width(10.dp))
            Slider(
                value = brushSize,
                onValueChange = onBrushSizeChange,
                valueRange = 10f..150f,
                interactionSource = interactionSource,
                thumb = { SliderThumbContent(interactionSource).invoke(it) },
                track = MaskConfigViewParts.sliderTrack,
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                MaskConfigViewParts.cancelIcon(this)
                Text("取消", Modifier.padding(start = 6.dp))
            }
            Button(
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF)),
            ) {
                MaskConfigViewParts.confirmIcon(this)
                Text("确认", Modifier.padding(start = 6.dp))
            }
        }
    }
}
