/*
 * Provides the stateless controls of the camera home screen and its prompt dialog. Each one draws
 * from its parameters and reports taps through callbacks, keeping no state of its own. IOSColors
 * holds the colours that the dialog and the blue accents share; the other parts use inline greys.
 * The material chip has a filled form for a chosen MaterialCategory and an outlined placeholder
 * form. The sample card loads its picture with Coil's AsyncImage, using a string model.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jason.aismartcount.data.model.MaterialCategory

/** The system colours the camera screen's dialogs use. */
object IOSColors {
    val BackgroundPrimary = Color(0xFFFFFFFF)
    val Label = Color(0xFF000000)
    val Separator = Color(0x4D3C3C43)
    /**
     * The accent for dialog buttons, the placeholder outline and text, the sample hint, and the
     * shutter disc when it can take a photo.
     */
    val SystemBlue = Color(0xFF007AFF)
}

/** The selected material with a chevron; opens the material picker. */
@Composable
fun MaterialTypeSelectorButton(category: MaterialCategory, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the grey fill and the ripple keep the 20
    // dp rounded shape. Padding comes last, so the padded area is clickable too.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFF2F2F7))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Long names are cut to one line with an ellipsis, so the chip never grows taller.
        Text(
            text = category.name,
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The chevron is decorative and has no content description; the name carries the meaning.
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Color.Gray)
    }
}

/** Shown when the materials are loaded and none is selected. */
@Composable
fun MaterialTypeSelectorPlaceholderButton(onClick: () -> Unit) {
    // Same corner radius and padding as the filled chip, but drawn with only a blue outline and no
    // fill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, IOSColors.SystemBlue, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "选择材料类型", color = IOSColors.SystemBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.width(4.dp))
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = IOSColors.SystemBlue)
    }
}

/** A round icon button with its label beneath, greyed out when disabled. */
@Composable
fun SmallControlButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // alpha comes before clickable, so a disabled button is dimmed to 40% and ignores taps, while
    // an enabled one draws at full opacity.
    Column(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A 48 dp grey circle behind the icon; the column spacing puts the label 4 dp below it.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFF2F2F7)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = Color.Black)
        }
        Text(text = label, color = Color.Black, fontSize = 12.sp)
    }
}

/** The shutter: a white disc in a ring, dimmed while it can't take a photo. */
@Composable
fun CaptureButton(canClick: Boolean, onClick: () -> Unit) {
    // Taps reach onClick whatever canClick is; canClick changes only the colour of the inner disc,
    // so the caller decides what a tap does while no photo can be taken.
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(CircleShape)
            .border(4.dp, Color(0xFFD1D1D6), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // At 60 dp inside the 76 dp ring, the disc leaves 8 dp on each side, half of which the 4
        // dp border covers.
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CircleShape)
                .background(if (canClick) IOSColors.SystemBlue else Color(0xFFC7C7CC))
        )
        // Box draws later children on top, so the label lies over the disc, centred by
        // contentAlignment.
        Text(text = "拍照", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The selected material's sample picture: tapping it counts the sample, the cross hides it. */
@Composable
fun MaterialExampleView(exampleImageRes: String, onClose: () -> Unit, onExampleClick: () -> Unit) {
    // A 96 by 118 dp card holds the 92 dp picture and the hint line below it, with the close
    // button laid over the top end.
    Box(
        modifier = Modifier
            .size(width = 96.dp, height = 118.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFE5E5EA), RoundedCornerShape(12.dp))
    ) {
        // Only the picture and the hint carry onExampleClick. The close box is a sibling drawn
        // above them, so taps on it go to onClose instead.
        Column(
            modifier = Modifier.clickable(onClick = onExampleClick),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The string is given to AsyncImage as its model and loaded as Coil resolves it. The
            // grey background shows while it loads or if loading fails.
            AsyncImage(
                model = exampleImageRes,
                contentDescription = "示例图",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(92.dp)
                    .background(Color(0xFFE5E5EA))
            )
            Text(
                text = "试试示例",
                color = IOSColors.SystemBlue,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
        // align(TopEnd) is available because this Box is a child of the card's Box. Padding before
        // size keeps the 20 dp circle 4 dp from the corner.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            // A 14 dp cross inside the 20 dp circle. Unlike the other icons here, it has a
            // description, so screen readers announce it.
            Icon(Icons.Default.Close, contentDescription = "关闭示例", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}

/** A message with a cancel and a confirm button, as the camera screen's prompts use. */
@Composable
internal fun CameraPromptDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String? = "取消"
) {
    // A tap outside or the back key calls onDismiss, the same as cancel. A null dismissText
    // removes the cancel button, leaving confirm as the only button, as the recognition limit
    // notice below uses.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = IOSColors.BackgroundPrimary,
        title = { Text(title, color = IOSColors.Label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = { Text(text, color = IOSColors.Label, fontSize = 15.sp) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirmText, color = IOSColors.SystemBlue) }
        },
        dismissButton = dismissText?.let {
            { TextButton(onClick = onDismiss) { Text(it, color = IOSColors.SystemBlue) } }
        }
    )
}
