/*
 * Manages the state of a note-editing form for one count record as a single NoteUiState, published
 * through a StateFlow and replaced by a copy on every change. initializeNote sets the quantity and
 * ids, and when a record id is given it loads any saved note from NoteRepository and keeps a
 * snapshot of the loaded values. saveNote validates the form and finds an existing note id if none
 * is held. It skips the request when the form still matches the snapshot, otherwise saves and then
 * refetches the note to refresh its id and snapshot. Unit names live in UnitNameManager, whose
 * flow is passed through unchanged. Call initializeNote with a countConvertId before saveNote,
 * because saving fails without one.
 */
package com.jason.aismartcount.ui.viewmodel

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jason.aismartcount.data.manager.UnitNameManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.data.repository.NoteRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 备注ViewModel
 */
class NoteViewModel(
    private val context: Context,
    private val noteRepository: NoteRepository,
    private val userManager: UserManager
) : ViewModel() {
    
    /**
     * Every method writes a new copy of this value rather than mutating fields, so each write is
     * one emission seen by collectors of uiState.
     */
    private val _uiState = MutableStateFlow(NoteUiState())
    val uiState: StateFlow<NoteUiState> = _uiState.asStateFlow()
    
    /**
     * Adding and deleting names both go through this manager, and the results reach the form only
     * through unitNamesFlow.
     */
    private val unitNameManager = UnitNameManager.getInstance(context)
    
    // 单位名称列表
    val unitNamesFlow = unitNameManager.unitNamesFlow
    
    /**
     * 初始化备注
     * @param quantity 商品数量（总个数）
     * @param quantityUnit 概数单位
     * @param countConvertId 识别记录ID（可选）
     * @param materialType 物料类型（可选）
     */
    fun initializeNote(
        quantity: Int,
        quantityUnit: String,
        countConvertId: String? = null,
        materialType: String? = null
    ) {
        Log.d("NoteViewModel", "[initializeNote] quantity=$quantity, quantityUnit=$quantityUnit, countConvertId=$countConvertId, materialType=$materialType")
        
        // Only these four fields are replaced; form values, the note and the snapshot carry over
        // from the previous state. A null countConvertId overwrites an earlier id.
        _uiState.value = _uiState.value.copy(
            quantity = quantity,
            quantityUnit = quantityUnit,
            countConvertId = countConvertId,
            materialType = materialType
        )
        
        // countConvertId 不为空时尝试从服务器加载已有的备注
        if (countConvertId != null) {
            Log.d("NoteViewModel", "[initializeNote] 开始加载已有备注，countConvertId=$countConvertId")
            // The load runs in a coroutine, so initializeNote returns before the note arrives and
            // the form may show defaults briefly.
            loadExistingNote(countConvertId)
            return
        }
        Log.w("NoteViewModel", "[initializeNote] countConvertId 为 null，跳过加载备注")
    }
    
    /**
     * 通过 countConvertId 加载已有备注
     */
    private fun loadExistingNote(countConvertId: String) {
        viewModelScope.launch {
            Log.d("NoteViewModel", "[loadExistingNote] 开始加载备注，countConvertId=$countConvertId")
            val token = userManager.getToken()
            // Returning here leaves isLoading false and originalSnapshot null, so a later save
            // cannot be skipped as unchanged and always goes to the repository.
            if (token == null) {
                Log.e("NoteViewModel", "[loadExistingNote] token 为 null，无法加载备注")
                return@launch // 无法加载，但不设置错误状态，允许用户继续使用
            }
            
            // 设置加载状态
            _uiState.value = _uiState.value.copy(
                isLoading = true
            )
            
            // A successful result carrying null means the record has no saved note yet; this is
            // different from a failure.
            noteRepository.getNoteByCountConvertId(countConvertId, token)
                .fold(
                    onSuccess = { note ->
                        Log.d("NoteViewModel", "[loadExistingNote] 获取备注成功，note=$note")
                        if (note != null) {
                            Log.d("NoteViewModel", "[loadExistingNote] 备注详情: measurementValue=${note.measurementValue}, unitName=${note.unitName}, notes=${note.notes}, quantity=${note.quantity}, quantityUnit=${note.quantityUnit}")
                            
                            // 转换测量种类
                            val category = MeasurementCategory.fromString(note.measurementCategory)
                            
                            // The server's quantity and quantityUnit replace the values passed to
                            // initializeNote, and the snapshot is built from the same note, so an
                            // untouched form compares equal.
                            _uiState.value = _uiState.value.copy(
                                note = note,
                                quantity = note.quantity,
                                quantityUnit = note.quantityUnit,
                                measurementCategory = category,
                                measurementValue = note.measurementValue,
                                measurementValueText = if (note.measurementValue > 0) {
                                    // Formats with three decimals and a point, which the text
                                    // parser reads back, e.g. 2.5 becomes "2.500". Zero or
                                    // negative values are shown as "0.000".
                                    String.format(Locale.US, "%.3f", note.measurementValue)
                                } else {
                                    "0.000"
                                },
                                unitName = note.unitName ?: "",
                                notes = note.notes ?: "",
                                isLoading = false,
                                // 保存原始快照用于数据追踪
                                originalSnapshot = createSnapshot(note)
                            )
                            Log.d("NoteViewModel", "[loadExistingNote] UI状态已更新: measurementValue=${_uiState.value.measurementValue}, measurementValueText=${_uiState.value.measurementValueText}, unitName=${_uiState.value.unitName}, notes=${_uiState.value.notes}")
                        } else {
                            // The snapshot is taken from the form as it stands, so the values from
                            // initializeNote become the baseline for change detection.
                            Log.w("NoteViewModel", "[loadExistingNote] 备注为 null（可能没有保存过备注）")
                            // 备注为null，说明没有保存过，设置原始快照为当前状态
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                originalSnapshot = createCurrentSnapshot()
                            )
                        }
                    },
                    onFailure = { error ->
                        Log.e("NoteViewModel", "[loadExistingNote] 获取备注失败: ${error.message}", error)
                        // 加载失败不影响用户使用，只记录日志
                        // 确保 isLoading 被重置，即使加载失败
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            originalSnapshot = createCurrentSnapshot()
                        )
                    }
                )
        }
    }
    
    /**
     * 更新测量种类
     */
    fun updateMeasurementCategory(category: MeasurementCategory) {
        // Switching category resets the value to zero so a number entered for the old category is
        // not kept; saveNote rejects the form until a new value is typed.
        _uiState.value = _uiState.value.copy(
            measurementCategory = category,
            measurementValue = 0.0,
            measurementValueText = "0.000"
        )
    }
    
    /**
     * 更新单物品测量值（用户输入）
     */
    fun updateMeasurementValueText(text: String) {
        // Text that does not parse, such as "" or "1.2.", yields 0.0 while the typed text is kept
        // as is, so the field shows the input but saveNote treats the value as missing.
        val value = text.toDoubleOrNull() ?: 0.0
        _uiState.value = _uiState.value.copy(
            measurementValueText = text,
            measurementValue = value
        )
    }
    
    /**
     * 更新单位名称
     */
    fun updateUnitName(name: String) {
        _uiState.value = _uiState.value.copy(unitName = name)
    }
    
    /**
     * 更新备注内容
     */
    fun updateNotes(notes: String) {
        _uiState.value = _uiState.value.copy(notes = notes)
    }
    
    /**
     * 清空表单
     */
    fun clearForm() {
        // Quantity, category, ids, the loaded note and the snapshot are left untouched, so
        // clearing a loaded note counts as a change on the next save.
        _uiState.value = _uiState.value.copy(
            measurementValue = 0.0,
            measurementValueText = "0.000",
            unitName = "",
            notes = ""
        )
    }
    
    
    /**
     * 添加单位名称
     */
    fun addUnitName(name: String) {
        // Fire-and-forget; the new name appears only when unitNamesFlow emits.
        viewModelScope.launch {
            unitNameManager.addUnitName(name)
        }
    }
    
    /**
     * 删除单位名称
     */
    fun deleteUnitName(name: String) {
        viewModelScope.launch {
            // Fire-and-forget like addUnitName; there is no callback for the outcome.
            unitNameManager.deleteUnitName(name)
        }
    }
    
    /**
     * 保存备注
     * @param onSuccess 成功回调，参数为提示文本（"保存成功"、"更新成功" 或 "数据未修改"）
     * @param onError 错误回调
     */
    fun saveNote(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        Log.d("NoteViewModel", "[saveNote] 开始保存")
        // viewModelScope runs on the main dispatcher, so the early onError calls below also reach
        // the caller on the main thread.
        viewModelScope.launch {
            val token = userManager.getToken()
            if (token == null) {
                Log.e("NoteViewModel", "[saveNote] 未登录")
                onError("请先登录")
                return@launch
            }
            
            // Captured once: validation, the change check and the request all use this copy, and
            // the state writes after the request are built from it too.
            val currentState = _uiState.value
            Log.d("NoteViewModel", "[saveNote] 当前状态: measurementValue=${currentState.measurementValue}, category=${currentState.measurementCategory}, countConvertId=${currentState.countConvertId}")
            
            // 验证 countConvertId（必填）
            if (currentState.countConvertId.isNullOrEmpty()) {
                Log.e("NoteViewModel", "[saveNote] countConvertId 是必填字段，不能为空")
                onError("识别记录ID缺失，无法保存备注。请重新识别图片。")
                return@launch
            }
            
            // 验证测量值
            if (currentState.measurementValue <= 0) {
                Log.e("NoteViewModel", "[saveNote] 测量值无效: ${currentState.measurementValue}")
                onError("单物品${currentState.measurementCategory.displayName}不能为空")
                return@launch
            }
            
            // 设置保存状态
            _uiState.value = currentState.copy(isSaving = true, error = null)
            
            // 判断是新增还是更新：如果存在已有备注ID，则视为更新
            var noteId: String? = currentState.note?.id
            // A note id held in state means the success text reports an update instead of a new
            // save.
            var isUpdate = noteId != null
            
            // 如果还没有备注ID，先查询一次（可能备注已存在但ID未加载）
            if (noteId == null && currentState.countConvertId != null) {
                // A failed lookup is ignored, and the save continues as a new note.
                noteRepository.getNoteByCountConvertId(currentState.countConvertId!!, token)
                    .onSuccess { existingNote ->
                        if (existingNote != null) {
                            noteId = existingNote.id
                            isUpdate = true
                            // 更新本地状态
                            _uiState.value = _uiState.value.copy(
                                note = existingNote,
                                originalSnapshot = createSnapshot(existingNote)
                            )
                        }
                    }
            }
            
            // 数据追踪：比较当前状态和原始快照，如果没有变化则不触发网络请求
            val originalSnapshot = currentState.originalSnapshot
            // The request is skipped only when both a note id and a snapshot exist and no field
            // differs. For example, a snapshot value of 2.5 and a current value of 2.5004 differ
            // by 0.0004, which is under the 0.001 tolerance, so the form counts as unchanged.
            if (noteId != null && originalSnapshot != null && !hasChanges(originalSnapshot, currentState)) {
                _uiState.value = currentState.copy(isSaving = false)
                // The callback is switched to the main dispatcher; the same pattern is used for
                // the success and error callbacks below.
                withContext(Dispatchers.Main) {
                    onSuccess("数据未修改")
                }
                return@launch
            }
            
            // Empty unitName and notes are sent as null. countConvertId cannot be null here
            // because the earlier check returned on null or empty.
            val result = noteRepository.saveOrUpdateNote(
                quantity = currentState.quantity,
                quantityUnit = currentState.quantityUnit,
                measurementCategory = currentState.measurementCategory,
                measurementValue = currentState.measurementValue,
                unitName = currentState.unitName.takeIf { it.isNotEmpty() },
                notes = currentState.notes.takeIf { it.isNotEmpty() },
                countConvertId = currentState.countConvertId!!,
                materialType = currentState.materialType,
                token = token
            )
            
            result.fold(
                onSuccess = { response ->
                    Log.d("NoteViewModel", "[saveNote] 保存成功，isUpdate=$isUpdate")
                    val operationText = if (isUpdate) "更新成功" else "保存成功"
                    
                    // 重置保存状态
                    _uiState.value = currentState.copy(
                        isSaving = false
                    )
                    withContext(Dispatchers.Main) {
                        // The caller is told of success before the refetch below, so the note and
                        // snapshot may change afterwards.
                        onSuccess(operationText)
                    }
                    
                    // 保存成功后，尝试重新加载备注以获取最新的数据和ID
                    val savedNoteId = response.data?.id ?: response.data?.noteId
                    if (savedNoteId != null && currentState.countConvertId != null) {
                        // A child coroutine in the same scope, so the refetch ends with the
                        // ViewModel and does not delay the callback already sent.
                        launch {
                            // On success, the fetched note and a new snapshot replace the state,
                            // so an immediate second save with no edits is reported as unchanged.
                            // On failure, only the id is written into the previously held note; if
                            // none was held, note becomes null.
                            noteRepository.getNoteById(savedNoteId, token)
                                .fold(
                                    onSuccess = { note ->
                                        if (note != null) {
                                            // 更新本地状态，包括ID和快照
                                            _uiState.value = _uiState.value.copy(
                                                note = note,
                                                originalSnapshot = createSnapshot(note)
                                            )
                                        }
                                    },
                                    onFailure = {
                                        // 查询失败时，至少更新ID
                                        _uiState.value = _uiState.value.copy(
                                            note = currentState.note?.copy(id = savedNoteId)
                                        )
                                    }
                                )
                        }
                    }
                },
                onFailure = { error ->
                    Log.e("NoteViewModel", "[saveNote] 保存失败: ${error.message}", error)
                    val errorMsg = error.message ?: "保存备注失败"
                    _uiState.value = currentState.copy(
                        isSaving = false,
                        error = errorMsg
                    )
                    withContext(Dispatchers.Main) {
                        // The message also stays in uiState.error until clearError is called or
                        // the next save clears it.
                        onError(errorMsg)
                    }
                }
            )
        }
    }
    
    /**
     * 检查当前状态和原始快照是否有变化
     */
    private fun hasChanges(snapshot: NoteSnapshot, current: NoteUiState): Boolean {
        // Returns true if any tracked field differs. Strings are compared exactly, while
        // measurementValue uses a 0.001 tolerance that matches the three-decimal text, so 2.5 and
        // "2.500" parsed back compare equal.
        return snapshot.quantity != current.quantity ||
               snapshot.quantityUnit != current.quantityUnit ||
               snapshot.measurementCategory != current.measurementCategory ||
               Math.abs(snapshot.measurementValue - current.measurementValue) > 0.001 ||
               snapshot.unitName != current.unitName ||
               snapshot.notes != current.notes
    }
    
    /**
     * 创建当前状态的快照
     */
    private fun createCurrentSnapshot(): NoteSnapshot {
        // Reads the state at call time. In the load fallbacks this records whatever quantity, unit
        // and form values are present at that moment.
        val current = _uiState.value
        return NoteSnapshot(
            quantity = current.quantity,
            quantityUnit = current.quantityUnit,
            measurementCategory = current.measurementCategory,
            measurementValue = current.measurementValue,
            unitName = current.unitName,
            notes = current.notes
        )
    }
    
    
    /**
     * 清除错误
     */
    fun clearError() {
        // Clears only the message; isSaving and the form values stay as they are.
        _uiState.value = _uiState.value.copy(error = null)
    }
}

/**
 * 根据备注创建快照
 */
internal fun createSnapshot(note: NoteModel): NoteSnapshot {
    // Null unitName and notes become "", the same defaults loadExistingNote puts into the form, so
    // a freshly loaded note shows no changes in hasChanges.
    return NoteSnapshot(
        quantity = note.quantity,
        quantityUnit = note.quantityUnit,
        measurementCategory = MeasurementCategory.fromString(note.measurementCategory),
        measurementValue = note.measurementValue,
        unitName = note.unitName ?: "",
        notes = note.notes ?: ""
    )
}
