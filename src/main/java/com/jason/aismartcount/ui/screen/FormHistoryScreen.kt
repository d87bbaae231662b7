/*
 * Lists the forms saved on the device and lets the user open or delete one, in two variants: a
 * full screen with its own top bar and a version embedded in the history screen. Both load the
 * list once through loadAllForms into a remembered holder and pass it to FormList. FormList shows
 * an empty message or a LazyColumn filled by the caller's items block. After a confirmed delete,
 * both reload the whole list from the repository. They differ in how they hold the pending delete:
 * the screen keeps the FormModel, while the embedded view keeps only its id and looks it up in the
 * current list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.repository.FormRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 制单记录页：本机保存的分录单，点开看详情，可删除。 */
@Composable
fun FormHistoryScreen(onBack: () -> Unit, onFormClick: (String) -> Unit) {
    val formRepository = FormRepository(LocalContext.current)
    val forms = remember { mutableStateOf<List<FormModel>>(emptyList()) }
    val pendingDelete = remember { mutableStateOf<FormModel?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once while the screen stays in composition. The list changes afterwards only through a
    // delete or when the screen is entered again.
    LaunchedEffect(Unit) { forms.value = loadAllForms(formRepository) }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("制单记录") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        FormList(forms.value, Modifier.padding(padding)) {
            // Keys come from each form's id, so after a delete the rows that remain keep their
            // item state instead of shifting to their neighbours.
            items(
                forms.value.size,
                key = FormHistoryItemKey({ it.id }, forms.value),
                contentType = FormHistoryContentType({ null }, forms.value)
            ) { index -> FormHistoryScreenItemContent(forms.value, { onFormClick(it.id) }, pendingDelete)(this, index) }
        }
    }
    // The dialog shows while a form is pending. Confirming clears it first, so the dialog closes
    // before the delete coroutine starts.
    pendingDelete.value?.let { form ->
        FormDeleteDialog(form, onDismiss = { pendingDelete.value = null }) {
            pendingDelete.value = null
            // runCatching discards a failed delete, and the list is reloaded either way. What
            // shows afterwards is whatever the repository still holds.
            scope.launch { runCatching { formRepository.deleteForm(form.id) }; forms.value = loadAllForms(formRepository) }
        }
    }
}

/** The same list inside the history screen's 制单记录 tab. */
@Composable
fun FormHistoryContentViewEmbedded(onDismiss: () -> Unit, onNavigateToForm: (String) -> Unit) {
    val formRepository = FormRepository(LocalContext.current)
    val forms = remember { mutableStateOf<List<FormModel>>(emptyList()) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { forms.value = loadAllForms(formRepository) }

    FormList(forms.value, Modifier) {
        // The list is typed as List<Any?> for the key and content-type helpers, so the key lambda
        // casts each item back to FormModel. FormHistoryNullContentType gives every item the same
        // null type.
        val items: List<Any?> = forms.value
        items(
            items.size,
            key = FormHistoryItemsKey({ (it as FormModel).id }, items),
            contentType = FormHistoryItemsContentType(FormHistoryNullContentType, items)
        ) { index -> FormHistoryItemContent(forms.value, onNavigateToForm, pendingDeleteId)(this, index) }
    }
    // Because only the id is held, the dialog appears only while that id is still in the current
    // list. A form that vanished on reload opens no dialog.
    forms.value.firstOrNull { it.id == pendingDeleteId.value }?.let { form ->
        FormDeleteDialog(form, onDismiss = { pendingDeleteId.value = null }) {
            pendingDeleteId.value = null
            scope.launch { runCatching { formRepository.deleteForm(form.id) }; forms.value = loadAllForms(formRepository) }
        }
    }
}

@Composable
private fun FormList(
    forms: List<FormModel>,
    modifier: Modifier,
    content: LazyListScope.() -> Unit
) {
    // The list is also empty before the first load finishes, so 暂无制单记录 shows briefly even when
    // forms exist.
    if (forms.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无制单记录", color = Color.Gray, fontSize = 15.sp)
        }
    } else {
        // The caller's modifier comes before fillMaxSize, so the Scaffold padding passed in by the
        // full screen is kept.
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/** One saved form: name, company, record count and time; the bin asks before deleting. */
@Composable
fun FormHistoryRow(form: FormModel, onClick: () -> Unit, onDeleteClick: () -> Unit) {
    // clickable comes after the rounded background and before the padding, so the whole card,
    // padding included, opens the form. There is no end padding; the delete button supplies its
    // own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(form.formName, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (form.companyName.isNotEmpty()) Text(form.companyName, color = Color.DarkGray, fontSize = 14.sp)
            // The count is taken from the records held in the form, and the time from createdAt in
            // the default locale and time zone.
            Text(
                "${form.records.size}条记录 · " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(form.createdAt)),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        // The button handles its own tap, which Compose gives to this inner clickable, so tapping
        // the bin asks to delete without opening the form.
        IconButton(onClick = onDeleteClick) {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = "删除表单", tint = Color(0xFFFF3B30))
        }
    }
}

@Composable
private fun FormDeleteDialog(form: FormModel, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside, pressing back and 取消 all call onDismiss; only 删除 calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除表单") },
        text = { Text("确定删除「${form.formName}」吗？") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("删除", color = Color(0xFFFF3B30)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
