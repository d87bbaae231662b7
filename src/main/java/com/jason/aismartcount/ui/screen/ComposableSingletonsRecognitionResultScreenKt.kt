package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the lambdas not written out here lives in their own block classes.
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RecognitionResultScreenKt` {
    /**
     * The integer is the group key the Compose runtime uses to match this lambda across
     * recompositions. Every key here is distinct, and changing one makes the runtime treat the
     * content as new, dropping any state remembered inside it. The false flag marks the lambda as
     * untracked, which fits content that reads no outer state.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1482028844, false, `ComposableSingletons$RecognitionResultScreenKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Each entry is built once when this object is first used, so every recomposition passes the
     * same instance. A stable lambda lets the receiving composable skip work when nothing else
     * changed.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1763326230, false, `ComposableSingletons$RecognitionResultScreenKt$12`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1394847291, false, `ComposableSingletons$RecognitionResultScreenKt$18`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2128553704, false, `ComposableSingletons$RecognitionResultScreenKt$19`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -731541069, false, `ComposableSingletons$RecognitionResultScreenKt$20`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        216483458, false, `ComposableSingletons$RecognitionResultScreenKt$21`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Takes SliderState, matching the Material3 Slider slots that are handed the slider's current
     * state.
     */
    internal val lambda_7: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        1702735869, false, `ComposableSingletons$RecognitionResultScreenKt$22`.INSTANCE
    ) as Function3<SliderState, Composer, Int, Unit>

    internal val lambda_8: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        -2096049828, false, `ComposableSingletons$RecognitionResultScreenKt$23`.INSTANCE
    ) as Function3<SliderState, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -800279510, false, `ComposableSingletons$RecognitionResultScreenKt$24`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        302434385, false, `ComposableSingletons$RecognitionResultScreenKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1785309254, false, `ComposableSingletons$RecognitionResultScreenKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * No content description, because the text beside the icon already labels the button and a
     * screen reader would otherwise announce it twice.
     */
    internal val lambda_12: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Close, null,
            Modifier.size(20.dp)
        )
        Text("取消", Modifier.padding(start = 8.dp))
    }

    /**
     * Uses the same size and weight as lambda_14, so the two choice buttons read as a matched
     * pair.
     */
    internal val lambda_13: @Composable RowScope.() -> Unit = {
        Text(
            "不保存",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val lambda_14: @Composable RowScope.() -> Unit = {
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
    internal val lambda_15: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, contentDescription =
                "关闭本机记录",
            Modifier.size(20.dp),
            tint = Color(4284442224)
        )
    }

    /**
     * Also icon-only, so it needs its own description. It is sized 22.dp against 20.dp for the
     * close icon and carries a separate fixed tint.
     */
    internal val lambda_16: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = "删除本机记录", Modifier.size(22.dp),
            tint =
                Color(4294916923)
        )
    }

    /**
     * The icon is decorative because the text labels the button. The gap comes from a 6.dp spacer
     * here, whereas lambda_12 pads the text instead.
     */
    internal val lambda_17: @Composable RowScope.() -> Unit = {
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

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        139699728, false, `ComposableSingletons$RecognitionResultScreenKt$10`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        273782151, false, `ComposableSingletons$RecognitionResultScreenKt$11`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -312130072, false, `ComposableSingletons$RecognitionResultScreenKt$13`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        592776529, false, `ComposableSingletons$RecognitionResultScreenKt$14`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1551734167, false, `ComposableSingletons$RecognitionResultScreenKt$15`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1122621091, false, `ComposableSingletons$RecognitionResultScreenKt$16`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -471894605, false, `ComposableSingletons$RecognitionResultScreenKt$17`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
