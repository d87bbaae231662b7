/*
 * Adapts a per-item key function to the index-based key lambda that LazyColumn needs; keys must be
 * unique within the list.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MessageNotificationItem

internal class MessageNotificationKeyByIndex(
    private val key: (MessageNotificationItem) -> Any,
    private val messages: List<MessageNotificationItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(messages[index])
}
