/*
 * Holds the editable form state and the logic that builds it from selected history records.
 * initializeForm turns the records into display items, groups them by material type and creates
 * one summary row per type. The update methods and deleteRecord then edit that state, and saveForm
 * packs it into a FormModel for the repository. Every change replaces the whole FormUiState in one
 * StateFlow by copying it; lists are never changed in place.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.FormRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 表单界面的ViewModel
 * 负责表单编辑逻辑
 */
class FormViewModel(
    private val formRepository: FormRepository
) : ViewModel() {
    
    /**
     * Single source of UI state: observers of uiState get a new snapshot each time a method
     * assigns a copied value here.
     */
    private val _uiState = MutableStateFlow(FormUiState())
    val uiState: StateFlow<FormUiState> = _uiState.asStateFlow()
    
    /**
     * 初始化表单（从选中的历史记录生成）
     */
    fun initializeForm(
        selectedRecords: List<HistoryRecord>,
        materialCategories: List<MaterialCategory>
    ) {
        viewModelScope.launch {
            // 生成表单记录项
            val formRecords = selectedRecords.map { record ->
                val categoryName = materialCategories.find { it.id == record.materialType }?.name
                    ?: record.materialType
                // The item label uses the category name when a category id equals the record's
                // materialType, else the raw materialType.
                FormRecordItem.fromHistoryRecord(record, categoryName)
            }
            
            // 按材料类型分组
            val groupedRecords = mutableMapOf<String, MutableList<HistoryRecord>>()
            // Groups keep the order in which types first appear: records of types A, B, A give A
            // to [r1, r3] and B to [r2].
            selectedRecords.forEach { record ->
                val category = record.materialType
                if (!groupedRecords.containsKey(category)) {
                    groupedRecords[category] = mutableListOf()
                }
                groupedRecords[category]!!.add(record)
            }
            
            // 生成汇总行（简化版本，长度需要用户手动输入）
            val summaryRows = groupedRecords.map { (category, records) ->
                val categoryName = materialCategories.find { it.id == category }?.name ?: category
                // Group count is the sum of record totals, e.g. records with 3 and 5 give 8.
                val totalCount = records.sumOf { it.totalCount }
                
                // Row id is the material type, which updateSummaryRowLength and deleteRecord match
                // on; length starts at 0.0 until the user enters it.
                FormSummaryRow(
                    category,
                    categoryName,
                    0.0, // 用户手动输入
                    totalCount
                )
            }.sortedBy { it.categoryName }
            
            // Only these three fields are replaced, so form name, company and notes entered
            // earlier survive re-initialization.
            _uiState.value = _uiState.value.copy(
                summaryRows = summaryRows,
                formRecords = formRecords,
                groupedRecords = groupedRecords
            )
        }
    }
    
    /**
     * 更新表单名称
     */
    fun updateFormName(formName: String) {
        _uiState.value = _uiState.value.copy(formName = formName)
    }
    
    /**
     * 更新公司名称
     */
    fun updateCompanyName(companyName: String) {
        _uiState.value = _uiState.value.copy(companyName = companyName)
    }
    
    /**
     * 更新汇总行长度
     */
    fun updateSummaryRowLength(rowId: String, length: Double) {
        val updatedRows = _uiState.value.summaryRows.map { row ->
            if (row.id == rowId) {
                // Only the row whose id equals the given material type changes; an unknown id
                // leaves every row as it was.
                row.withLength(length)
            } else {
                row
            }
        }
        _uiState.value = _uiState.value.copy(summaryRows = updatedRows)
    }
    
    /**
     * 删除表单记录
     */
    fun deleteRecord(recordId: String) {
        val updatedRecords = _uiState.value.formRecords.filter { it.id != recordId }
        
        // 重新分组：保留仍在表单中的原始记录，按材料类型分组
        val remainingIds = updatedRecords.map { it.id }.toSet()
        // Compares HistoryRecord ids with the remaining FormRecordItem ids, then regroups the
        // survivors by material type.
        val updatedGroupedRecords = _uiState.value.groupedRecords.values.flatten()
            .filter { it.id in remainingIds }
            .groupBy { it.materialType }
        
        // 更新汇总行
        val updatedSummaryRows = updatedGroupedRecords.map { (category, records) ->
            val existingRow = _uiState.value.summaryRows.find { it.id == category }
            // Keeps the name and entered length of the row with the same id; a type whose last
            // record was removed has no group and drops out of summaryRows.
            FormSummaryRow(
                category,
                existingRow?.categoryName ?: category,
                existingRow?.length ?: 0.0,
                records.sumOf { it.totalCount }
            )
        }.sortedBy { it.categoryName }
        
        _uiState.value = _uiState.value.copy(
            formRecords = updatedRecords,
            groupedRecords = updatedGroupedRecords,
            summaryRows = updatedSummaryRows
        )
    }
    
    /**
     * 更新备注
     */
    fun updateNotes(notes: String) {
        _uiState.value = _uiState.value.copy(notes = notes)
    }
    
    /**
     * 保存表单
     */
    fun saveForm(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Only an empty name is rejected; a name of spaces passes.
            if (_uiState.value.formName.isEmpty()) {
                onError("请输入表单名称")
                return@launch
            }
            
            val form = FormModel(
                formName = _uiState.value.formName,
                companyName = _uiState.value.companyName,
                summaryRows = _uiState.value.summaryRows,
                records = _uiState.value.formRecords,
                notes = _uiState.value.notes
            )
            
            try {
                // onSuccess runs only if saveForm returns without throwing; any Exception goes to
                // onError instead.
                formRepository.saveForm(form)
                onSuccess()
            } catch (e: Exception) {
                // Fallback text is used when the exception carries no message.
                onError(e.message ?: "保存失败")
            }
        }
    }
    
    /**
     * 重置表单
     */
    fun resetForm() {
        // Returns every field to its default, including entered lengths and notes.
        _uiState.value = FormUiState()
    }
}
