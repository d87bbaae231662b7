/*
 * Shows a note form for one history record. It first fetches the record's detail and looks up its
 * material type id among the loaded categories to get a unit and a name, then seeds NoteViewModel
 * through initializeNote. A centered spinner shows while isLoading is true. Every path clears the
 * flag: a found detail, a null detail, a failed result or a thrown exception. Form edits go to the
 * matching view model update methods, and a successful save passes its message on and then closes
 * the screen after a short delay.
 */
package com.jason.aismartcount.ui.screen

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.NoteRepository
import com.jason.aismartcount.ui.components.NoteFormViewNew
import com.jason.aismartcount.ui.viewmodel.NoteViewModel
import com.jason.aismartcount.ui.viewmodel.NoteViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 测量备注页面
 */
@Composable
fun NoteScreen(
    countConvertId: String,
    onDismiss: () -> Unit
) {
    // The same context feeds the view model factory and MaterialCategoryRepository.
    val context = LocalContext.current
    // viewModel() reuses the instance already held by the current ViewModelStoreOwner, so the
    // factory and its repositories only matter the first time.
    val viewModel: NoteViewModel = viewModel(
        factory = NoteViewModelFactory(context, NoteRepository(context), UserManager(context))
    )

    val uiState by viewModel.uiState.collectAsState()
    // The empty initial list lets the form render before the flow emits its first unit names.
    val unitNames by viewModel.unitNamesFlow.collectAsState(initial = emptyList())
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time.
    val historyRepository = remember { HistoryRepository() }
    val categoryRepository = remember { MaterialCategoryRepository(context) }
    // 加载状态
    var isLoading by remember { mutableStateOf(true) }
    // "根" is the default unit until a category is found, and also the unit passed in both failure
    // paths.
    var materialUnit by remember { mutableStateOf("根") }
    var materialName by remember { mutableStateOf("") }

    // 加载历史记录详情，初始化备注数据
    LaunchedEffect(countConvertId) {
        Log.d("NoteScreen", "[初始化] countConvertId: $countConvertId")
        isLoading = true
        try {
            // The call returns a Result, and fold below splits it into the success and failure
            // branches.
            val detailResult = historyRepository.getHistoryRecordDetail(countConvertId)

            detailResult.fold(
                onSuccess = { detail ->
                    Log.d("NoteScreen", "[历史记录详情] detail: $detail")

                    if (detail != null) {
                        // 获取材料类型的单位（materialType 存储的是 id，需要找到对应的分类来获取单位）
                        val materialCategories = categoryRepository.loadCategories()
                        // Categories are matched by id. If none matches, the unit falls back to
                        // "根" and the name falls back to the raw materialType id.
                        val selectedCategory = materialCategories.firstOrNull { it.id == detail.materialType }
                        materialUnit = selectedCategory?.unit ?: "根"
                        materialName = selectedCategory?.name ?: detail.materialType
                        Log.d("NoteScreen", "[初始化备注] quantity=${detail.totalCount}, quantityUnit=$materialUnit, countConvertId=$countConvertId, materialType=${detail.materialType}")

                        // 使用 detail.totalCount 和 detail.materialType 初始化备注（materialType 存储的是 id）
                        viewModel.initializeNote(
                            detail.totalCount,
                            materialUnit,
                            countConvertId,
                            detail.materialType
                        )

                        // The flag is cleared only after initializeNote, so the form's first frame
                        // already shows the seeded values.
                        isLoading = false
                    } else {
                        // With a null detail initializeNote is never called, so the form opens on
                        // whatever state the view model already holds.
                        Log.w("NoteScreen", "[历史记录详情] detail 为 null")
                        isLoading = false
                    }
                },
                onFailure = { exception ->
                    Log.e("NoteScreen", "[历史记录详情] 获取失败: ${exception.message}", exception)
                    // 即使加载失败，也初始化空备注，允许用户手动输入
                    viewModel.initializeNote(
                        0,
                        "根",
                        countConvertId,
                        null  // materialType 为 null
                    )
                    isLoading = false
                }
            )
        } catch (e: Exception) {
            // This catches exceptions thrown outside the Result, such as from loadCategories
            // inside onSuccess. It falls back to the same empty note as onFailure.
            Log.e("NoteScreen", "[异常] 初始化失败: ${e.message}", e)
            // 即使异常，也初始化空备注，允许用户手动输入
            viewModel.initializeNote(
                0,
                "根",
                countConvertId,
                null  // materialType 为 null
            )
            isLoading = false
        }
    }

    // 监听 uiState 变化，用于调试
    LaunchedEffect(uiState.note, uiState.measurementValue, uiState.unitName) {
        // Only changes to note, measurementValue or unitName re-run this log. A change to notes
        // alone does not.
        Log.d("NoteScreen", "[UI状态] note=${uiState.note}, measurementValue=${uiState.measurementValue}, measurementValueText=${uiState.measurementValueText}, unitName=${uiState.unitName}, notes=${uiState.notes}")
        if (uiState.note != null) {
            Log.d("NoteScreen", "[备注数据] note.measurementValue=${uiState.note?.measurementValue}, note.unitName=${uiState.note?.unitName}, note.notes=${uiState.note?.notes}")
        }
    }

    // The spinner replaces the form entirely, so no edits can reach the view model before
    // initialization finishes.
    if (isLoading) {
        // 加载状态
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        // 备注表单
        NoteFormViewNew(
            uiState = uiState,
            unitNames = unitNames,
            onMeasurementCategoryChange = { viewModel.updateMeasurementCategory(it) },
            onMeasurementValueChange = { viewModel.updateMeasurementValueText(it) },
            onUnitNameChange = { viewModel.updateUnitName(it) },
            onNotesChange = { viewModel.updateNotes(it) },
            onClear = { viewModel.clearForm() },
            onSave = { onSuccess, onError ->
                viewModel.saveNote(
                    onSuccess = { message ->
                        onSuccess(message)
                        CoroutineScope(Dispatchers.Main).launch {
                            // The 1500 ms wait keeps the success message visible before onDismiss
                            // closes the screen.
                            delay(1500)
                            onDismiss()
                        }
                    },
                    onError = onError
                )
            },
            onAddUnitName = { viewModel.addUnitName(it) },
            onDeleteUnitName = { viewModel.deleteUnitName(it) },
            onDismiss = onDismiss
        )
    }
}
