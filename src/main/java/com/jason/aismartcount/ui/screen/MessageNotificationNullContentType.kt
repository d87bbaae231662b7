package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MessageNotificationItem

// All rows share the same (absent) content type.
internal object MessageNotificationNullContentType : (MessageNotificationItem) -> Any? { override fun invoke(item: MessageNotificationItem): Any? = null }
