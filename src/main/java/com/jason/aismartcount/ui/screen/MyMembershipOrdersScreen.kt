/*
 * Shows the membership orders from MyOrdersViewModel in a paged list, with a way to copy each
 * order number. The view model's uiState supplies the items, a loading flag and an error text. The
 * screen shows one of four views: a spinner, the error text, an empty notice or the list. When the
 * last row is composed, the screen asks the view model for more. Messages for the user go through
 * one nullable toastText state, which an effect shows as a Toast and then clears. Below the
 * screen, a card composable draws one order using a status-label mapping, and a clipboard helper
 * copies an order number.
 */
package com.jason.aismartcount.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.model.MembershipOrderItem
import com.jason.aismartcount.ui.viewmodel.MyOrdersViewModel

/** 我的会员订单：分页加载，滑到末尾加载下一页；订单号可复制。 */
@Composable
fun MyMembershipOrdersScreen(onBack: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so loaded pages
    // survive recomposition and configuration changes.
    val viewModel: MyOrdersViewModel = viewModel()
    // Each new uiState value recomposes the screen, and reads through the delegate always see the
    // latest value.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Holds at most one pending message; setting it to a non-null string shows a Toast once.
    val toastText = remember { mutableStateOf<String?>(null) }
    // Keyed on the message text, so a new non-null value restarts the effect; the restart caused
    // by clearing it to null does nothing.
    LaunchedEffect(toastText.value) {
        toastText.value?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Resetting to null changes the key again, so the same text set twice in a row still
            // shows twice.
            toastText.value = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的订单", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { MyMembershipDismissButton(onBack) },
            )
        },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The branches below are tried in order, so loaded items always win. A loading or
            // error state with items already present keeps the list on screen. Only an empty list
            // shows the spinner, the error or the empty notice.
            val items = state.items
            when {
                items.isEmpty() && state.isLoading -> CircularProgressIndicator()
                // orEmpty only satisfies the nullable type, because the condition already
                // guarantees a non-null text.
                items.isEmpty() && state.errorText != null -> Text(state.errorText.orEmpty(), color = Color.Gray)
                // Empty, not loading and no error text: the list really has no orders.
                items.isEmpty() -> Text("暂无订单", color = Color.Gray)
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are addressed by index, and the key is built from a lambda that picks
                    // each item's orderNo. LazyColumn rejects duplicate keys, so orderNo values
                    // must be unique within items.
                    items(
                        items.size,
                        key = MyMembershipOrderKey({ _, item -> item.orderNo }, items),
                        contentType = MyMembershipOrderContentType(items),
                    ) { index ->
                        MyMembershipOrderItem(items, index, context, toastText)
                        // Composed only for the last row and keyed on items.size. It fires when
                        // the end comes into composition and again after a page grows the list;
                        // whether a request is made is decided inside loadMoreIfNeeded.
                        if (index == items.lastIndex) LaunchedEffect(items.size) { viewModel.loadMoreIfNeeded() }
                    }
                }
            }
        }
    }
}

/** 一条订单：套餐、金额、状态、下单与支付时间，订单号带复制按钮。 */
@Composable
fun OrderCard(item: MembershipOrderItem, onCopyOrderNo: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the plan name the remaining width, so the status stays at the
                // right edge.
                Text(item.planName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Only PAID is shown in green; every other status, including unlisted ones, is
                // grey.
                Text(orderStatusText(item.status), fontSize = 13.sp, color = if (item.status == "PAID") Color(0xFF2E7D32) else Color.Gray)
            }
            Text(formatYuan(item.payAmountCent), fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the order number take the free width, so the copy button stays
                // on the right.
                Text("订单号 ${item.orderNo}", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.weight(1f))
                // The card never touches the clipboard itself; what copying does is left to the
                // caller's onCopyOrderNo.
                TextButton(onClick = onCopyOrderNo) { Text("复制", fontSize = 12.sp) }
            }
            Text("下单时间 ${item.createdAt}", fontSize = 12.sp, color = Color.Gray)
            // The payment-time line appears only when paidAt is non-null.
            item.paidAt?.let { Text("支付时间 $it", fontSize = 12.sp, color = Color.Gray) }
        }
    }
}

/**
 * Maps the known status codes to Chinese labels; any other code is shown as its raw text rather
 * than blank.
 */
private fun orderStatusText(status: String): String = when (status) {
    "PENDING" -> "待支付"
    "PAID" -> "已支付"
    "CLOSED" -> "已关闭"
    "REFUNDED" -> "已退款"
    "FAILED" -> "支付失败"
    else -> status
}

/** 把订单号放进剪贴板。 */
fun copyOrderNo(context: Context, orderNo: String) {
    // Looks up the platform clipboard through the context passed in.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the whole primary clip with a plain-text clip; the label is metadata, and the
    // copied text is the order number alone.
    clipboard.setPrimaryClip(ClipData.newPlainText("订单号", orderNo))
}
