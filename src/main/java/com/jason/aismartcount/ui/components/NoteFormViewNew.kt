/*
 * Shows a bottom-sheet form for recording one measurement: the user picks a measurement category,
 * types a value, chooses or adds a company name, then saves or resets. The form's values are read
 * from NoteUiState and every edit leaves through a caller-supplied callback, so this code never
 * changes the form data itself. It keeps only UI state: which dropdown is open, whether the
 * add-name dialog shows, the dialog's draft text, and the toast. Saving hands the caller two
 * result callbacks; either one shows a toast for three seconds, and a message containing "成功" also
 * closes the sheet.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex

import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.ui.viewmodel.NoteUiState

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders the sheet and its overlays. The caller owns the form state and must feed each change
 * back through uiState, or typed text and selections will not appear. onSave receives an onSuccess
 * and an onError callback and should call one of them with a message. unitNames is the list the
 * company dropdown shows, and onAddUnitName and onDeleteUnitName are expected to update it.
 */
@Composable
fun NoteFormViewNew(
    uiState: NoteUiState, unitNames: List<String>,
    onMeasurementCategoryChange: (MeasurementCategory) -> Unit,
    onMeasurementValueChange: (String) -> Unit, onUnitNameChange: (String) -> Unit,
    onNotesChange: (String) -> Unit, onClear: () -> Unit, onSave: (onSuccess: (String) -> Unit, onError: (String) -> Unit) -> Unit,
    onAddUnitName: (String) -> Unit, onDeleteUnitName: (String) -> Unit, onDismiss: () -> Unit
) {
    // These holders are remembered across recompositions but are lost when the sheet leaves
    // composition. The two list flags are kept mutually exclusive by the click handlers below. The
    // focus flag only drives the value field's placeholder, and the coroutine scope runs the toast
    // timers.
    val showCategoryList = remember { mutableStateOf(false) }; val showUnitNameList = remember { mutableStateOf(false) }; val showAddUnitNameDialog = remember { mutableStateOf(false) }; val newUnitNameInput = remember { mutableStateOf("") }; val showToast = remember { mutableStateOf(false) }; val toastMessage = remember { mutableStateOf("") }; val measurementValueFocusRequester = remember { FocusRequester() }; val isMeasurementValueFocused = remember { mutableStateOf(false) }; val focusManager = LocalFocusManager.current; val coroutineScope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open resting
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With dragHandle set to null, the user closes the sheet by swiping it down, tapping outside
    // it, or using the close button. Each of these ends in onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White, dragHandle = null) {
        Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            // The zIndex of 100 draws the title bar above its sibling rows when they overlap.
            Box(modifier = Modifier.fillMaxWidth().zIndex(100f).background(Color.White)) {
                Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                    Row(modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 20.dp).padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) { Text("记录", color = NoteTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold); Spacer(modifier = Modifier.weight(1f)); IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭", tint = NoteTextSecondary, modifier = Modifier.size(14.dp)) } }
                    HorizontalDivider(thickness = 0.dp, color = NoteDivider)
                }
            }
            // Inside FormRow, the two boxes here each have weight 1 and FormRow adds its own
            // weight-1 spacer. The width left after the icon, title and fixed gaps is therefore
            // split three ways: for 300dp left, the spacer and each box get about 100dp.
            FormRow(title = "测量", icon = Icons.Default.Add) {
                // Tapping this box toggles the category list. Opening it also closes the company
                // list, so at most one dropdown is shown. Picking a category in the list, which is
                // drawn right below this row, reports it through onMeasurementCategoryChange and
                // closes the list.
                Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { showCategoryList.value = !showCategoryList.value; if (showCategoryList.value) showUnitNameList.value = false }.background(Color(0xFFF5F7FA)).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Add, null, Modifier.size(20.dp), NoteAccentBlue); Text(uiState.measurementCategory.getDisplayText(), color = NoteTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium); Spacer(Modifier.weight(1f)); Icon(if (showCategoryList.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null, Modifier.size(16.dp), NoteTextSecondary) }
                Spacer(Modifier.width(8.dp))
                // The input filter checks each edit against the current category. WEIGHT, LENGTH
                // and UNIT_PRICE accept digits with at most one dot, so "12.", ".5" and "1.25"
                // pass and "1.2.3" or "-1" fail. QUANTITY and TON accept digits only. An empty
                // string is allowed for all of them, so the field can be cleared. A rejected edit
                // is simply not reported, and because the field shows
                // uiState.measurementValueText, it keeps its last valid text. The keyboard type
                // follows the same grouping. While the field has focus, the placeholder is blank;
                // otherwise, when the field is empty, it shows the category name.
                Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF5F7FA)).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.List, null, Modifier.size(20.dp), NoteAccentBlue); Spacer(Modifier.width(6.dp)); val placeholder = if (isMeasurementValueFocused.value) "" else uiState.measurementCategory.getDisplayText(); val placeholderColor = if (isMeasurementValueFocused.value) Color.Transparent else NoteTextSecondary; TextField(value = uiState.measurementValueText, onValueChange = { newValue -> val validIntRegex = Regex("^\\d+$"); val validDecimalRegex = Regex("^\\d*\\.?\\d*$"); val isValid = when (uiState.measurementCategory) { MeasurementCategory.WEIGHT, MeasurementCategory.LENGTH, MeasurementCategory.UNIT_PRICE -> { newValue.isEmpty() || validDecimalRegex.matches(newValue) }; MeasurementCategory.QUANTITY, MeasurementCategory.TON -> { newValue.isEmpty() || validIntRegex.matches(newValue) } }; if (isValid) { onMeasurementValueChange(newValue) } }, modifier = Modifier.width(70.dp).focusRequester(measurementValueFocusRequester).onFocusChanged { isMeasurementValueFocused.value = it.isFocused }, placeholder = { Text(placeholder, color = placeholderColor, fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth()) }, singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, keyboardType = when (uiState.measurementCategory) { MeasurementCategory.WEIGHT, MeasurementCategory.LENGTH, MeasurementCategory.UNIT_PRICE -> KeyboardType.Decimal; MeasurementCategory.QUANTITY, MeasurementCategory.TON -> KeyboardType.Number; else -> KeyboardType.Text }), keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }), textStyle = LocalTextStyle.current.copy(color = NoteTextPrimary, fontSize = 15.sp, textAlign = TextAlign.End), shape = RoundedCornerShape(8.dp), colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, disabledContainerColor = Color.Transparent, cursorColor = NoteAccentBlue, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)); Spacer(Modifier.width(4.dp)); Text(uiState.measurementCategory.getUnitDisplayText(), color = NoteTextSecondary, fontSize = 13.sp) }
            }; if (showCategoryList.value) { CategoryDropdownList(uiState.measurementCategory) { category -> onMeasurementCategoryChange(category); showCategoryList.value = false } }
            // Mirrors the category box: opening the company list closes the category list. When no
            // name is chosen, the fixed prompt text is shown in the secondary color.
            FormRow(title = "企业名称", icon = Icons.Default.Home) { Row(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { showUnitNameList.value = !showUnitNameList.value; if (showUnitNameList.value) showCategoryList.value = false }.background(Color(0xFFF5F7FA)).padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Home, null, tint = NoteAccentBlue, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(10.dp)); val displayText = if (uiState.unitName.isEmpty()) "选择或输入企业名称" else uiState.unitName; Text(displayText, color = if (uiState.unitName.isEmpty()) NoteTextSecondary else NoteTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1); Spacer(Modifier.weight(1f)); Icon(if (showUnitNameList.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null, Modifier.size(16.dp), NoteTextSecondary) } }
            // Choosing a name reports it and closes the list. "Add new" opens the dialog but
            // leaves the list open until a name is confirmed. Delete is passed straight to
            // onDeleteUnitName, with no confirmation step here.
            if (showUnitNameList.value) { UnitNameDropdownList(unitNames, uiState.unitName, { name -> onUnitNameChange(name); showUnitNameList.value = false }, { showAddUnitNameDialog.value = true }, onDeleteUnitName) }
            Spacer(Modifier.height(20.dp)); HorizontalDivider(color = NoteDivider)
            Column(modifier = Modifier.fillMaxWidth().background(Color.White), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(12.dp))
                // Both callbacks given to onSave set the message, show the toast and start a 3000
                // ms timer that hides it. Only the success path then calls onDismiss, and only
                // when the message contains "成功". Each save starts its own timer, so with
                // overlapping saves the first timer to finish hides whichever toast is showing.
                // The timers run in rememberCoroutineScope and are cancelled if this composable
                // leaves composition.
                Button(onClick = { onSave({ toastMessage.value = it; showToast.value = true; coroutineScope.launch { delay(3000); showToast.value = false; if (it.contains("成功")) { onDismiss() } } }, { toastMessage.value = it; showToast.value = true; coroutineScope.launch { delay(3000); showToast.value = false } }) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(48.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), contentPadding = PaddingValues(0.dp)) { Box(modifier = Modifier.fillMaxWidth().background(brush = Brush.horizontalGradient(colors = listOf(NoteAccentBlue, NoteAccentBlueDeep)), shape = RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Add, null, tint = Color.White, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("记录", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) } } }
                Spacer(Modifier.height(12.dp))
                // Reset only calls onClear. Open dropdowns, the dialog draft and the toast are
                // left as they are.
                TextButton(onClick = onClear, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) { Text("重置", color = NoteTextSecondary, fontSize = 14.sp) }
                // The navigationBarsPadding spacer takes the height of the system navigation bar
                // inset, so the buttons are not drawn underneath it.
                Spacer(Modifier.height(20.dp)); Spacer(Modifier.navigationBarsPadding()); Spacer(Modifier.height(16.dp))
            }
        }
    }
    // The toast is drawn in its own full-screen Dialog, so it sits above the sheet. Back presses
    // and outside clicks are turned off. The empty tap detector on the full-size box takes in
    // taps, so the user can't reach the form while a toast shows. A dismiss request hides the
    // toast only when the message lacks "成功"; a success toast stays until its timer closes the
    // sheet. ToastView is composed only while showToast is true, so its isVisible is always true
    // here.
    if (showToast.value) { Dialog(onDismissRequest = { if (!toastMessage.value.contains("成功")) { showToast.value = false } }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { Box(modifier = Modifier.fillMaxSize().background(Color.Transparent).pointerInput(Unit) { detectTapGestures { } }, contentAlignment = Alignment.BottomCenter) { ToastView(message = toastMessage.value, isVisible = showToast.value) { showToast.value = false } } } }
    // Confirm trims the draft and ignores a blank result, which repeats the dialog's own check. A
    // valid name is first added through onAddUnitName and then selected through onUnitNameChange,
    // and the dialog and company list both close. newUnitNameInput is not cleared afterwards, so
    // reopening the dialog shows the last draft.
    if (showAddUnitNameDialog.value) { Box(modifier = Modifier.zIndex(100f), contentAlignment = Alignment.TopStart) { AddUnitNameDialog(unitName = newUnitNameInput.value, onUnitNameChange = { newUnitNameInput.value = it }, onConfirm = { val trimmed = newUnitNameInput.value.trim(); if (trimmed.isNotEmpty()) { onAddUnitName(trimmed); onUnitNameChange(trimmed); showAddUnitNameDialog.value = false; showUnitNameList.value = false } }, onDismiss = { showAddUnitNameDialog.value = false }) } }
}

/**
 * Lays out a labelled form line: icon, title, a weight-1 spacer, then the caller's content. With
 * no icon, a 20dp spacer keeps titles aligned with rows that have one. Content runs in RowScope so
 * callers can give their children weights, which share the free width with the spacer.
 */
@Composable fun FormRow(icon: ImageVector? = null, title: String, content: @Composable RowScope.() -> Unit) { Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { if (icon != null) { Icon(icon, null, tint = NoteTextSecondary, modifier = Modifier.size(20.dp)) } else { Spacer(Modifier.width(20.dp)) }; Text(title, color = NoteTextPrimary, fontSize = 16.sp); Spacer(Modifier.weight(1f)); content() } }
/**
 * Lists every MeasurementCategory in declaration order. A divider goes between items but not after
 * the last one: for the five categories, dividers follow indices 0 through 3. The selected item is
 * the one equal to selectedCategory.
 */
@Composable fun CategoryDropdownList(selectedCategory: MeasurementCategory, onSelect: (MeasurementCategory) -> Unit) { Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 8.dp).shadow(8.dp, RoundedCornerShape(12.dp)).background(Color(0xFFFAFAFB), RoundedCornerShape(12.dp)).padding(vertical = 8.dp)) { MeasurementCategory.values().forEachIndexed { index, category -> CategoryDropdownItem(category, selectedCategory == category) { onSelect(category) }; if (index < MeasurementCategory.values().size - 1) HorizontalDivider(modifier = Modifier.padding(start = 60.dp), color = Color.Gray.copy(0.15f)) } } }
/**
 * The icon mapping names all five categories without an else branch, so adding a category means
 * extending this when. clickable comes before padding and background, so the whole padded row is
 * the touch target while the highlight is drawn only inside the padding.
 */
@Composable fun CategoryDropdownItem(category: MeasurementCategory, isSelected: Boolean, onClick: () -> Unit) { val icon = when (category) { MeasurementCategory.WEIGHT -> Icons.Default.List; MeasurementCategory.LENGTH -> Icons.Default.Create; MeasurementCategory.QUANTITY -> Icons.Default.Add; MeasurementCategory.TON -> Icons.Default.AccountBox; MeasurementCategory.UNIT_PRICE -> Icons.Default.ShoppingCart }; Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp).clip(RoundedCornerShape(8.dp)).background(if (isSelected) NoteAccentBlue.copy(0.08f) else Color.Gray.copy(0.03f)).padding(horizontal = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Icon(icon, null, Modifier.size(24.dp).padding(start = 8.dp), if (isSelected) NoteAccentBlue else NoteTextSecondary); Text(category.getDisplayText(), color = if (isSelected) NoteAccentBlue else NoteTextPrimary, fontSize = 16.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal); Spacer(Modifier.weight(1f)); if (isSelected) Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp).padding(end = 8.dp), NoteAccentBlue) } }
/**
 * The "add" button always comes first, followed by a divider. An empty unitNames shows a
 * placeholder message instead of items. Selection is plain string equality with selectedUnitName,
 * so duplicate names in the list would all show as selected. Each callback is bound to its own
 * name before being passed down.
 */
@Composable fun UnitNameDropdownList(unitNames: List<String>, selectedUnitName: String, onSelect: (String) -> Unit, onAddNew: () -> Unit, onDelete: (String) -> Unit) { Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 8.dp).shadow(8.dp, RoundedCornerShape(12.dp)).background(Color(0xFFFAFAFB), RoundedCornerShape(12.dp)).padding(vertical = 8.dp)) { TextButton(onClick = onAddNew, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColors(contentColor = NoteAccentBlue), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Icon(Icons.Default.AddCircle, "新增", Modifier.size(16.dp), NoteAccentBlue); Text("新增企业名称", color = NoteAccentBlue, fontSize = 15.sp) } }; HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp), color = Color.Gray.copy(0.15f)); if (unitNames.isEmpty()) { Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) { Icon(Icons.Default.Home, null, tint = Color.Gray.copy(0.4f), modifier = Modifier.size(32.dp)); Text("暂无企业名称", color = NoteTextSecondary, fontSize = 14.sp) } } else { unitNames.forEachIndexed { index, unitName -> UnitNameDropdownItem(unitName, unitName == selectedUnitName, { onSelect(unitName) }, { onDelete(unitName) }); if (index < unitNames.size - 1) HorizontalDivider(modifier = Modifier.padding(start = 60.dp), color = Color.Gray.copy(0.15f)) } } } }
/**
 * The name area and the delete box are separate click targets, so deleting never also selects. The
 * name takes the weighted width and is cut to one line, while the delete box keeps its fixed size.
 */
@Composable fun UnitNameDropdownItem(unitName: String, isSelected: Boolean, onClick: () -> Unit, onDelete: () -> Unit) { Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)) { Row(modifier = Modifier.weight(1f).clickable(onClick = onClick).clip(RoundedCornerShape(8.dp)).background(if (isSelected) NoteAccentBlue.copy(0.08f) else Color.Gray.copy(0.03f)).padding(horizontal = 0.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Home, null, Modifier.size(24.dp).padding(start = 8.dp), if (isSelected) NoteAccentBlue else NoteTextSecondary); Text(unitName, color = if (isSelected) NoteAccentBlue else NoteTextPrimary, fontSize = 16.sp, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1); Spacer(Modifier.weight(1f)); if (isSelected) Icon(Icons.Default.CheckCircle, null, Modifier.size(18.dp).padding(end = 8.dp), NoteAccentBlue) }; Spacer(Modifier.width(8.dp)); Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Red.copy(0.05f)).clickable(onClick = onDelete).padding(horizontal = 12.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) { Icon(Icons.Default.Delete, "删除", Modifier.size(13.dp), Color.Red.copy(0.8f)) } } }
/**
 * The draft text is hoisted: the dialog shows unitName and reports edits, and never stores them
 * itself. The full-screen scrim closes the dialog on a tap. The card's empty clickable with no
 * indication takes in taps, so pressing inside the card does not reach the scrim. Confirm is
 * enabled only when the trimmed text is non-empty, so "  " stays disabled.
 */
@Composable fun AddUnitNameDialog(unitName: String, onUnitNameChange: (String) -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) { Dialog(onDismissRequest = onDismiss) { Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(0.3f)).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss), contentAlignment = Alignment.Center) { Column(modifier = Modifier.width(300.dp).shadow(20.dp, RoundedCornerShape(16.dp)).background(Color.White, RoundedCornerShape(16.dp)).clickable(remember { MutableInteractionSource() }, null) {}) { Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("新增企业名称", color = NoteTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold); IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) { Icon(Icons.Default.Close, "关闭", tint = NoteTextSecondary, modifier = Modifier.size(14.dp)) } }; HorizontalDivider(color = NoteDivider); Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text("企业名称", color = NoteTextSecondary, fontSize = 14.sp); TextField(value = unitName, onValueChange = onUnitNameChange, modifier = Modifier.fillMaxWidth(), placeholder = { Text("请输入企业名称", color = NoteTextSecondary, fontSize = 16.sp) }, singleLine = true, shape = RoundedCornerShape(8.dp), colors = TextFieldDefaults.colors(focusedContainerColor = Color(0xFFF5F7FA), unfocusedContainerColor = Color(0xFFF5F7FA), disabledContainerColor = Color(0xFFF5F7FA), focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent), textStyle = LocalTextStyle.current.copy(color = NoteTextPrimary, fontSize = 16.sp)) }; HorizontalDivider(color = NoteDivider); Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { Button(onClick = onDismiss, modifier = Modifier.weight(1f).height(44.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Gray.copy(0.1f), contentColor = NoteTextSecondary)) { Text("取消", fontWeight = FontWeight.Medium) }; val isConfirmEnabled = unitName.trim().isNotEmpty(); Button(onClick = onConfirm, modifier = Modifier.weight(1f).height(44.dp), enabled = isConfirmEnabled, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White, disabledContainerColor = Color.Gray.copy(0.3f)), contentPadding = PaddingValues(0.dp)) { Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(NoteAccentBlue, NoteAccentBlueDeep)), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Text("确定", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) } } } } } } }
/**
 * The offset lambda returns the full height, so the toast slides in from one full height below its
 * resting place and leaves the same way, fading as it moves. The spring uses damping ratio 0.5 and
 * stiffness 1500. Long messages are cut to two lines with an ellipsis.
 */
@Composable fun ToastView(message: String, isVisible: Boolean, onDismiss: () -> Unit) { AnimatedVisibility(visible = isVisible, enter = slideInVertically(spring(0.5f, 1500f)) { it } + fadeIn(), exit = slideOutVertically(spring(0.5f, 1500f)) { it } + fadeOut()) { Box(modifier = Modifier.padding(bottom = 100.dp).shadow(10.dp, RoundedCornerShape(25.dp)).background(Color.Black.copy(0.85f), RoundedCornerShape(25.dp)).padding(horizontal = 20.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) { Text(message, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis) } } }
/**
 * Colors shared by the composables in this file and private to it.
 */
private val NoteAccentBlue = Color(0xFF007AFF); private val NoteAccentBlueDeep = Color(0xFF0066D6); private val NoteTextPrimary = Color(0xFF111827); private val NoteTextSecondary = Color(0xFF6B7280); private val NoteDivider = Color(0xFFE5E7EB)
