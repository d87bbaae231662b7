/*
 * Draws the answer of one FAQ entry as gray 13sp text. Its AnimatedVisibilityScope receiver means
 * it runs as AnimatedVisibility content, so that container decides when the text appears and how
 * it animates.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.MembershipFaqUi

/**
 * FAQ 展开内容（Text），作为 AnimatedVisibility 的内容参数传入。
 *
 * @property faq 当前 FAQ 条目数据
 */
internal class FaqContent(
    private val faq: MembershipFaqUi
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // A 30dp start padding against a 4dp end padding indents the answer from the left, and the
        // 6dp top padding separates it from whatever sits above.
        Text(
            text = faq.content,
            color = Color.Gray,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 30.dp, end = 4.dp, top = 6.dp, bottom = 4.dp)
        )
    }
}
