/*
 * Adapts a per-item content-type function to the index-based lambda that LazyColumn items expects,
 * reading a fixed list.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MessageNotificationItem

internal class MessageNotificationContentTypeByIndex(
    private val contentType: (MessageNotificationItem) -> Any?,
    private val messages: List<MessageNotificationItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(messages[index])
}
