/*
 * Keeps the state of a paged history list in one StateFlow of HistoryUiState. It fetches pages of
 * 20 from HistoryRepository and caps the merged list at MAX_HISTORY_RECORDS. loadHistory is the
 * only fetch path: refresh and setSelectedCategory restart from page 1, and loadMore asks for the
 * page after currentPage. A single delete removes its record from the list before the request
 * finishes and holds its id in pendingDeletionIds, so a page that arrives meanwhile cannot bring
 * it back; if the request fails, the record is put back. Edit mode keeps a set of selected ids
 * that batchDeleteRecords sends to the repository, and getGroupedRecords buckets the current
 * records by day for display.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.model.GroupedHistoryRecord
import com.jason.aismartcount.data.repository.HistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate

class HistoryViewModel(
    private val historyRepository: HistoryRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    /**
     * The page number of the last successful load; loadMore requests currentPage + 1.
     */
    private var currentPage = 1
    /**
     * Set only by a successful load or a refresh and copied into uiState; once false, loadMore
     * does nothing until a refresh.
     */
    private var hasMore = true
    private var selectedCategoryId: String? = null
    // Ids removed optimistically whose server-side deletion is still in flight
    private val pendingDeletionIds = mutableSetOf<String>()

    fun loadHistory(
        page: Int = 1,
        materialType: String? = null,
        refresh: Boolean = false
    ) {
        viewModelScope.launch {
            if (refresh) {
                currentPage = 1
                hasMore = true
                // The list is emptied before the request, so a refresh shows no stale rows while
                // it is loading.
                _uiState.value = _uiState.value.copy(records = emptyList())
            }

            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            historyRepository.getHistoryRecords(page, 20, materialType)
                .onSuccess { historyData ->
                    val currentRecords = if (refresh) {
                        emptyList()
                    } else {
                        _uiState.value.records
                    }
                    // Worked example: 40 records shown, 20 arrive, giving 60 merged. Ids pending
                    // deletion are dropped, later duplicates of an id are dropped (the first one
                    // is kept), and the rest is cut to 50, so loadedDelta is 10.
                    val resolvedRecords = (if (refresh) {
                        historyData.records
                    } else {
                        currentRecords + historyData.records
                    }).filter { it.id !in pendingDeletionIds }.distinctBy { it.id }.take(MAX_HISTORY_RECORDS)
                    val loadedDelta = resolvedRecords.size - currentRecords.size

                    // Paging stops in three cases: the cap is reached, the server's last page has
                    // loaded, or an append added nothing new. The third case stops loadMore from
                    // requesting pages forever when every incoming record is a duplicate or is
                    // filtered out.
                    hasMore = !(
                        resolvedRecords.size >= MAX_HISTORY_RECORDS ||
                            page >= historyData.totalPages ||
                            (!refresh && loadedDelta <= 0)
                        )
                    currentPage = page

                    _uiState.value = _uiState.value.copy(
                        records = resolvedRecords,
                        total = historyData.total,
                        isLoading = false,
                        hasMore = hasMore
                    )
                }
                .onFailure { error ->
                    val errorMessage = error.message ?: "加载失败"
                    // A message that mentions 401 or an unauthorized text is treated as signed
                    // out: the list is cleared and no error is shown. Any other failure keeps the
                    // records and shows its message.
                    if (errorMessage.contains("401") ||
                        errorMessage.contains("未授权") ||
                        errorMessage.contains("Unauthorized")
                    ) {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            error = null,
                            records = emptyList(),
                            total = 0,
                            hasMore = false
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            error = errorMessage
                        )
                    }
                }
        }
    }

    fun loadMore(materialType: String? = null) {
        // This check stops a second page request from starting while a load is still in progress.
        if (hasMore && !_uiState.value.isLoading) {
            loadHistory(currentPage + 1, materialType, refresh = false)
        }
    }

    fun refresh(materialType: String? = null) {
        selectedCategoryId = materialType
        loadHistory(1, materialType, refresh = true)
    }

    fun applyReRecognizeToRecord(
        recordId: String,
        totalCount: Int,
        materialType: String,
        materialName: String
    ) {
        // update does the read-modify-write as one step. If the id is not in the current list, the
        // state is returned unchanged.
        _uiState.update { current ->
            val index = current.records.indexOfFirst { it.id == recordId }
            if (index < 0) {
                return@update current
            }

            val oldRecord = current.records[index]
            val updatedRecords = current.records.toMutableList().apply {
                this[index] = oldRecord.copy(
                    totalCount = totalCount,
                    materialType = materialType,
                    materialName = materialName
                )
            }

            current.copy(records = updatedRecords)
        }
    }

    /**
     * Entering edit mode starts with an empty selection. Leaving edit mode keeps the selection as
     * it was.
     */
    fun toggleEditMode() {
        _uiState.value = _uiState.value.copy(
            isEditMode = !_uiState.value.isEditMode,
            selectedRecordIds = if (_uiState.value.isEditMode) {
                _uiState.value.selectedRecordIds
            } else {
                emptySet()
            }
        )
    }

    fun toggleRecordSelection(recordId: String) {
        val currentSelected = _uiState.value.selectedRecordIds.toMutableSet()
        if (currentSelected.contains(recordId)) {
            currentSelected.remove(recordId)
        } else {
            currentSelected.add(recordId)
        }
        _uiState.value = _uiState.value.copy(selectedRecordIds = currentSelected)
    }

    fun toggleSelectAll() {
        val currentState = _uiState.value
        // If the counts are equal, everything is cleared; otherwise every loaded id is selected.
        // With no records and no selection, both counts are 0, so the selection stays empty.
        if (currentState.selectedRecordIds.size == currentState.records.size) {
            _uiState.value = _uiState.value.copy(selectedRecordIds = emptySet())
        } else {
            _uiState.value = _uiState.value.copy(
                selectedRecordIds = currentState.records.map { it.id }.toSet()
            )
        }
    }

    fun deleteRecord(
        id: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // This snapshot supplies the record's old index and the old total if the request fails.
        val snapshot = _uiState.value
        val targetIndex = snapshot.records.indexOfFirst { it.id == id }
        if (targetIndex < 0) return

        val removedRecord = snapshot.records[targetIndex]
        // The id is added before the state changes, so a loadHistory that finishes during the
        // request filters this record out.
        pendingDeletionIds += id

        // Remove the record from the list right away; it is restored if the request fails
        val optimisticRecords = snapshot.records.filterNot { it.id == id }
        // The total is clamped so it never goes below zero.
        val optimisticTotal = (snapshot.total - 1).coerceAtLeast(0)
        _uiState.value = snapshot.copy(
            records = optimisticRecords,
            total = optimisticTotal,
            selectedRecordIds = snapshot.selectedRecordIds - id,
            error = null,
            isBatchDeleting = true
        )

        viewModelScope.launch {
            historyRepository.deleteHistoryRecord(id)
                .onSuccess {
                    pendingDeletionIds -= id
                    _uiState.value = _uiState.value.copy(isBatchDeleting = false)
                    onSuccess()
                }
                .onFailure { error ->
                    pendingDeletionIds -= id
                    _uiState.update { current ->
                        val restoredRecords = if (current.records.any { it.id == id }) {
                            current.records
                        } else {
                            val safeInsertIndex = targetIndex.coerceAtMost(current.records.size)
                            current.records.toMutableList().apply {
                                add(safeInsertIndex, removedRecord)
                            }
                        }
                        // If the total still equals the optimistic value, the exact old total
                        // comes back. If a load changed it in the meantime, one is added instead:
                        // with a snapshot of 30, optimistic 29 and a refresh that set 25, the
                        // result is 26.
                        val restoredTotal = when {
                            current.records.any { it.id == id } -> current.total
                            current.total == (snapshot.total - 1).coerceAtLeast(0) -> snapshot.total
                            else -> current.total + 1
                        }
                        current.copy(
                            records = restoredRecords,
                            total = restoredTotal,
                            error = error.message ?: "删除失败",
                            isBatchDeleting = false
                        )
                    }
                    onError(error.message ?: "删除失败")
                }
        }
    }

    fun batchDeleteRecords(
        onSuccess: (Int, Int) -> Unit = { _, _ -> },
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The selection is read when the coroutine runs, not when the method is called.
            var recordIds = _uiState.value.selectedRecordIds
            if (recordIds.isEmpty()) {
                onError("请先选择要删除的记录")
                return@launch
            }

            // These limits are checked locally, before any request is sent. Neither check changes
            // the state.
            if (recordIds.size > 100) {
                onError("批量删除最多支持100条记录")
                return@launch
            }

            _uiState.value = _uiState.value.copy(isBatchDeleting = true)

            historyRepository.batchDeleteHistoryRecords(recordIds.toList())
                .onSuccess { result ->
                    if (result.failedIds.isNotEmpty()) {
                        // Ids the server reports as failed stay in the list; only the ids that
                        // were deleted are removed.
                        recordIds = recordIds.filterNot { it in result.failedIds }.toSet()
                    }
                    val remainingRecords = _uiState.value.records.filterNot { it.id in recordIds }
                    _uiState.value = _uiState.value.copy(
                        records = remainingRecords,
                        isEditMode = false,
                        selectedRecordIds = emptySet(),
                        isBatchDeleting = false,
                        error = null
                    )
                    // The deleted and failed counts come straight from the server's result.
                    onSuccess(result.deleted, result.failed)
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        error = error.message ?: "批量删除失败",
                        isBatchDeleting = false
                    )
                    onError(error.message ?: "批量删除失败")
                }
        }
    }

    fun setSelectedCategory(categoryId: String?) {
        selectedCategoryId = categoryId
        refresh(categoryId)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun getGroupedRecords(): List<GroupedHistoryRecord> {
        val records = _uiState.value.records

        // The key is the first ten characters of createdAt, which for an ISO-style timestamp is
        // the yyyy-MM-dd day; shorter strings are used whole. Groups and the records inside them
        // are sorted as strings, which matches time order only for that fixed-width format.
        return records.groupBy { record ->
            if (record.createdAt.length >= 10) {
                record.createdAt.substring(0, 10)
            } else {
                record.createdAt
            }
        }.map { (date, records) ->
            GroupedHistoryRecord(
                date = formatDate(date),
                dateValue = date,
                records = records.sortedByDescending { it.createdAt }
            )
        }.filter { it.records.isNotEmpty() }
            .sortedByDescending { it.dateValue }
    }

    /**
     * A day that parses as today or yesterday gets the matching label (今天 for today, 昨天 for
     * yesterday). Any other key, including one that fails to parse, is returned unchanged.
     */
    private fun formatDate(date: String): String {
        return try {
            val today = LocalDate.now()
            val yesterday = today.minusDays(1)
            val recordDate = LocalDate.parse(date)

            when {
                recordDate == today -> "今天"
                recordDate == yesterday -> "昨天"
                else -> date
            }
        } catch (_: Exception) {
            date
        }
    }

    companion object {
        /**
         * The upper bound on records held in the list, enforced when pages are merged.
         */
        private const val MAX_HISTORY_RECORDS = 50
    }
}
