/*
 * Holds the prebuilt composable lambdas for the recognition result screen: button contents, icons,
 * labels and a loading spinner, each with fixed sizes, tints and font sizes. They live in an
 * object, so each lambda is created once on first access and the same instance is handed out every
 * time. RowScope lambdas fit Row-based content slots such as a button's, plain ones fit icon or
 * indicator slots, and SliderState ones fit slider slots. None of them holds state, so they can be
 * used in any order.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static content of the result screen (texts and icons that read no outer state), each lambda an
// ordinary composable. The empty*Slot members are slots that nothing on the screen fills.
@OptIn(ExperimentalMaterial3Api::class)
object RecognitionResultStaticContent {
    /**
     * None of these lambdas reads outer state, so recomposition never has to rerun them for a
     * change elsewhere on the screen.
     */
    internal val maskButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Brush, null, Modifier.size(18.dp))
        Text("遮盖", Modifier.padding(start = 4.dp), fontSize = 13.sp)
    }

    /**
     * Each entry is built once when this object is first used, so every recomposition passes the
     * same instance. A stable lambda lets the receiving composable skip work when nothing else
     * changed.
     */
    internal val styleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Palette, null, Modifier.size(18.dp))
        Text("样式", Modifier.padding(start = 4.dp), fontSize = 13.sp)
    }

    /**
     * The icon has no text beside it, so its description is what screen readers announce. No size
     * modifier is set, so the Icon's default size applies. The tint is a fixed ARGB color and does
     * not follow the surrounding content color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color(0xFF202328))
    }

    /**
     * Uses the same layout as maskButtonContent: an 18.dp decorative icon, then 13.sp text set
     * 4.dp away from it.
     */
    internal val cropButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Crop, null, Modifier.size(18.dp))
        Text("裁剪", Modifier.padding(start = 4.dp), fontSize = 13.sp)
    }

    /**
     * At 23.dp it is larger than the 18.dp icons in the labeled buttons. It shares backIcon's
     * fixed tint, so the two icons match in color.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "分享", Modifier.size(23.dp), tint = Color(0xFF202328))
    }

    /**
     * The icon has no description because the text beside it labels the button. It keeps the 18.dp
     * icon, 4.dp gap and 13.sp text used by the other labeled buttons.
     */
    internal val changeMaterialButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        Text("换材料", Modifier.padding(start = 4.dp), fontSize = 13.sp)
    }

    /**
     * Takes SliderState, matching the Material3 Slider slots that are handed the slider's current
     * state.
     */
    internal val emptySliderSlot1: @Composable (SliderState) -> Unit = { }

    /**
     * Has the same type as emptySliderSlot1 and also draws nothing. It is a separate instance.
     */
    internal val emptySliderSlot2: @Composable (SliderState) -> Unit = { }

    /**
     * The color is fixed white and the stroke is 3.dp on a 36.dp indicator, so it does not follow
     * the theme.
     */
    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
    }

    /**
     * Uses a 20.dp icon and an 8.dp gap and sets no fontSize, so the text takes its size from the
     * surrounding style, unlike the 13.sp buttons. cancelCropButtonContent uses the same sizes, so
     * the two appear as a pair.
     */
    internal val confirmCropButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, null, Modifier.size(20.dp))
        Text("确认裁剪", Modifier.padding(start = 8.dp))
    }

    /**
     * Follows the other labeled buttons: a decorative 18.dp icon, a 4.dp gap and 13.sp text.
     */
    internal val localRecordsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.History, null, Modifier.size(18.dp))
        Text("本机记录", Modifier.padding(start = 4.dp), fontSize = 13.sp)
    }

    /**
     * No content description, because the text beside the icon already labels the button and a
     * screen reader would otherwise announce it twice.
     */
    internal val cancelCropButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Close, null,
            Modifier.size(20.dp)
        )
        Text("取消", Modifier.padding(start = 8.dp))
    }

    /**
     * Uses the same size and weight as saveLabel, so the two choice buttons read as a matched
     * pair.
     */
    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text(
            "不保存",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Shows text only, 17.sp and bold like discardLabel.
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            "保存",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This content is icon-only, so its description is the only label accessibility services get.
     * The tint is a fixed color rather than the surrounding content color.
     */
    internal val closeLocalRecordsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription =
                "关闭本机记录",
            Modifier.size(20.dp),
            tint = Color(0xFF5F6670)
        )
    }

    /**
     * Also icon-only, so it needs its own description. It is sized 22.dp against 20.dp for the
     * close icon and carries a separate fixed tint.
     */
    internal val deleteLocalRecordIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = "删除本机记录", Modifier.size(22.dp),
            tint =
                Color(0xFFFF3B3B)
        )
    }

    /**
     * The icon is decorative because the text labels the button. The gap comes from a 6.dp spacer
     * here, whereas cancelCropButtonContent pads the text instead.
     */
    internal val deleteLabelAndMarksButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            Modifier.size(17.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "删除标签及其标记",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Sets 13.sp with no weight, so it renders smaller and lighter than the 17.sp bold discard and
     * save labels.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", fontSize = 13.sp)
    }

    /**
     * Draws nothing. Its RowScope receiver lets it go into the same Row content slots as the
     * button contents above.
     */
    internal val emptyRowSlot1: @Composable RowScope.() -> Unit = { }

    /**
     * Another RowScope lambda that draws nothing, created once like every member here.
     */
    internal val emptyRowSlot2: @Composable RowScope.() -> Unit = { }

    internal val emptyRowSlot3: @Composable RowScope.() -> Unit = { }

    /**
     * A plain no-argument lambda that draws nothing, suited to icon-style slots that take no
     * receiver.
     */
    internal val emptySlot1: @Composable () -> Unit = { }

    internal val emptySlot2: @Composable () -> Unit = { }

    /**
     * Like emptySlot1 and emptySlot2, it draws nothing and keeps one instance for the object's
     * lifetime.
     */
    internal val emptySlot3: @Composable () -> Unit = { }
}
