/*
 * Lists the two origins a message notification item can come from.
 */
package com.jason.aismartcount.data.model

enum class MessageNotificationSourceType {
    FEEDBACK_REPLY,
    OFFICIAL
}
