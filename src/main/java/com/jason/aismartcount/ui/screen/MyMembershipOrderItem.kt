/*
 * Renders one order row as an OrderCard whose copy action copies the item's order number and then
 * sets the shared toast text.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jason.aismartcount.data.model.MembershipOrderItem

@Composable
internal fun LazyItemScope.MyMembershipOrderItem(
    items: List<MembershipOrderItem>,
    index: Int,
    context: Context,
    toastText: MutableState<String?>
) {
    val item = items[index]
    // Keyed on context and item, so the same lambda is reused across recompositions until either
    // of them changes.
    val onCopyOrderNo = remember(context, item) {
        {
            copyOrderNo(context, item.orderNo)
            toastText.value = "订单号已复制"
        }
    }
    OrderCard(item, onCopyOrderNo)
}
