/*
 * Draws one tappable share target. The whole column, including the tile and its label, is the
 * click area. Inside the 54 dp circle, a drawable resource takes priority over a vector icon.
 */
package com.jason.aismartcount.ui.screen

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One share target: a round tile with the target's picture (or icon) and its name beneath. */
@Composable
internal fun ShareSheetItem(
    label: String,
    containerColor: Color,
    iconTint: Color,
    @DrawableRes customIcon: Int?,
    icon: ImageVector?,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the 6 dp margin lies inside the click area and its ripple,
    // which makes the target larger than the visible tile.
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(54.dp).clip(CircleShape).background(containerColor),
            contentAlignment = Alignment.Center,
        ) {
            // customIcon wins when both are given. When neither is given, the circle stays empty
            // and shows only its container colour.
            when {
                // A drawable keeps its own colours, so iconTint applies only to the vector icon in
                // the next branch. Neither image has a content description, so the label text is
                // the item's only description.
                customIcon != null -> Image(painterResource(customIcon), contentDescription = null, modifier = Modifier.size(30.dp))
                icon != null -> Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = iconTint)
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(label, color = Color(0xFF3C4047), fontSize = 12.sp)
    }
}
