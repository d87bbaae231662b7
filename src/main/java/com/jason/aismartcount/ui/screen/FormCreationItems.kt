/*
 * Supplies the small composables a form-creation screen puts together: a title, a back button and
 * a delete-hint menu for the top bar, list sections for company name, form name, summary and
 * records, a footer, and the save button label. Each section receives the current FormUiState. The
 * items that hand off to CompanyNameSectionItem, ContentSectionItem and RecordSectionItem wrap
 * their arguments in rememberUpdatedState, so those receive State holders whose value is refreshed
 * on every recomposition. Edits go back to FormViewModel, for example through updateFormName.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pieces of [FormCreationScreen]: top bar, the list items and the save button's label. */
@Composable
internal fun FormCreationScreenTitle() {
    Text("新建分录单", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun FormCreationNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
}

/** The delete menu tells how records leave the form: the × on each thumbnail. */
@Composable
internal fun FormCreationTopBarActions(
    scope: CoroutineScope,
    uiState: FormUiState,
    context: Context,
    showDeleteMenu: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // The Box anchors the dropdown to the delete icon.
    Box {
        IconButton(onClick = { showDeleteMenu.value = true }) {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = "删除记录")
        }
        DropdownMenu(expanded = showDeleteMenu.value, onDismissRequest = { showDeleteMenu.value = false }) {
            // This entry removes nothing. It closes the menu first and then launches the hint
            // snackbar, and the count shows formRecords as of the last recomposition.
            DropdownMenuItem(
                text = { Text("移除记录（共${uiState.formRecords.size}条）") },
                onClick = {
                    showDeleteMenu.value = false
                    scope.launch { snackbarHostState.showSnackbar("点击缩略图右上角的 × 即可从表单移除该记录") }
                }
            )
        }
    }
}

/** Placeholder shown while the company name is empty, around the field itself. */
internal fun CompanyNameDecoration(uiState: State<FormUiState>): @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box {
            // uiState.value is read inside the lambda, so the placeholder follows the latest name
            // without rebuilding the decoration. The Box draws innerTextField after the
            // placeholder, so the field sits on top of it.
            if (uiState.value.companyName.isEmpty()) Text("请输入公司名称", color = Color.Gray, fontSize = 16.sp)
            innerTextField()
        }
    }

/**
 * rememberUpdatedState keeps the same State holder across recompositions and only replaces its
 * value, so the section always reads the current uiState.
 */
@Composable
internal fun LazyItemScope.FormCreationHeaderItem(model: FormViewModel, uiState: FormUiState) {
    CompanyNameSectionItem(model, rememberUpdatedState(uiState)).run { invoke() }
}

@Composable
internal fun FormCreationNameItem(model: FormViewModel, uiState: FormUiState) {
    // Matching focused and unfocused container colors with transparent indicators give the field
    // one flat gray look in both states.
    FormSection(title = "表单名称") {
        TextField(
            value = uiState.formName,
            onValueChange = { model.updateFormName(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("请输入表单名称", color = Color.Gray) },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0xFFF5F7FA),
                unfocusedContainerColor = Color(0xFFF5F7FA),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}

@Composable
internal fun LazyItemScope.FormCreationSummaryItem(
    model: FormViewModel,
    uiState: FormUiState,
    materialCategories: List<MaterialCategory>,
    notes: Map<String, NoteModel>
) {
    // Each of the three inputs gets its own updated holder, so any one of them can change without
    // the others being rewrapped.
    ContentSectionItem(model, rememberUpdatedState(uiState), rememberUpdatedState(materialCategories), rememberUpdatedState(notes)).run { invoke() }
}

@Composable
internal fun LazyItemScope.FormCreationRecordsItem(model: FormViewModel, uiState: FormUiState) {
    RecordSectionItem(model, rememberUpdatedState(uiState)).run { invoke() }
}

/** Guidance under the list, and room for the floating save button. */
@Composable
internal fun FormCreationFooterItem(model: FormViewModel, uiState: FormUiState) {
    // The record count is read again from formRecords on each recomposition.
    Text(
        text = "填写表单名称后保存，共${uiState.formRecords.size}条记录；保存后可在“制单记录”中查看并分享PDF",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        color = Color.Gray,
        fontSize = 13.sp,
        textAlign = TextAlign.Center
    )
    // A fixed 70dp gap ends the list, so the last line can scroll clear of the floating button.
    Spacer(modifier = Modifier.height(70.dp))
}

@Composable
internal fun FormCreationPrimaryButtonContent() {
    // This is only the label; click handling and the enabled state are set where the button is
    // built.
    Text("保存表单", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
