/*
 * Handles a click on one notification row. It first marks the item read in the view model, then
 * navigates to its detail screen, picking feedback or official detail by the item's source. Both
 * steps in each branch pass the item's sourceId, so the read mark and the navigation target the
 * same record.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MessageNotificationItem
import com.jason.aismartcount.data.model.MessageNotificationSourceType
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModel

internal class MessageNotificationItemClick(
    private val item: MessageNotificationItem,
    private val viewModel: MessageNotificationViewModel,
    private val onNavigateToFeedbackDetail: (String) -> Unit,
    private val onNavigateToNotificationDetail: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        when (item.source) {
            MessageNotificationSourceType.FEEDBACK_REPLY -> {
                viewModel.markFeedbackRead(item.sourceId)
                onNavigateToFeedbackDetail(item.sourceId)
            }
            MessageNotificationSourceType.OFFICIAL -> {
                viewModel.markOfficialRead(item.sourceId)
                onNavigateToNotificationDetail(item.sourceId)
            }
        }
    }
}
