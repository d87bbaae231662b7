/*
 * Removes a manual count record from the store, using only its id.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.manager.ManualCountStore
import com.jason.aismartcount.data.model.ManualCountHistoryRecord

internal suspend fun deleteManualRecord(
    manualCountStore: ManualCountStore,
    record: ManualCountHistoryRecord
) {
    manualCountStore.remove(record.id)
}
