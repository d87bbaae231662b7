/*
 * Turns a set of selected history records into a form the user can name, check and save. The
 * records come from the caller or, failing that, from FormSelectionManager. A one-time effect
 * loads material categories and gives each record the name of the category whose id matches its
 * materialType. It then calls FormViewModel.initializeForm and, when a token exists, fetches one
 * note per countConvertId. The view model's uiState drives a lazy column of items, with a save
 * button laid over the bottom. SummaryTableView and RecordThumbnailsView number records by the
 * same group order, so a thumbnail badge matches its table row.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jason.aismartcount.data.manager.FormSelectionManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.data.repository.FormRepository
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.NoteRepository
import com.jason.aismartcount.ui.viewmodel.FormViewModel
import com.jason.aismartcount.ui.viewmodel.FormViewModelFactory
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen. An empty records list means "use FormSelectionManager's
 * selection". The default viewModel is built through FormViewModelFactory with a FormRepository
 * bound to the current context; a caller may pass its own instance instead.
 */
@Composable
fun FormCreationScreen(
    records: List<HistoryRecord> = emptyList(),
    onDismiss: () -> Unit,
    onFormSaved: () -> Unit,
    viewModel: FormViewModel = viewModel(factory = FormViewModelFactory(FormRepository(LocalContext.current)))
) {
    // Collected as Compose state, so every uiState emission recomposes the screen, including the
    // save button's enabled flag, which depends on formName.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Both are remembered so they survive recomposition; the scope lets the save button's plain
    // onClick launch the suspending snackbar call, and its coroutines are cancelled when the
    // screen leaves composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // 规格分类仓库
    val materialCategoryRepository = remember { MaterialCategoryRepository(context) }
    // Filled by the init effect and passed to the summary table; it stays empty until loading
    // finishes, and also when loading fails.
    var resolvedCategories by remember { mutableStateOf<List<MaterialCategory>>(emptyList()) }
    // 加载状态
    var isLoading by remember { mutableStateOf(true) }
    // 备注信息
    var notes by remember { mutableStateOf<Map<String, NoteModel>>(emptyMap()) }
    // 备注仓库
    val noteRepository = remember { NoteRepository(context) }
    // UserManager 用于获取 token
    val userManager = remember { UserManager(context) }

    // 使用 remember 缓存 records，避免重复获取和状态丢失
    val actualRecords = remember {
        // remember has no keys, so this runs once on first composition; later changes to the
        // records argument or to the selection manager are not picked up. A null selection is
        // treated the same as an empty one.
        if (records.isNotEmpty()) records else FormSelectionManager.getSelectedRecords() ?: emptyList()
    }

    // 如果没有 records，自动关闭界面
    if (actualRecords.isEmpty()) {
        // Keyed on Unit, so the effect runs once; onDismiss is called from the effect after a 100
        // ms pause, not during composition.
        LaunchedEffect(Unit) {
            delay(100)
            onDismiss()
        }
        // Returning here skips the init effect and the whole layout, so nothing else is composed
        // for an empty selection.
        return
    }

    // 初始化数据
    LaunchedEffect(Unit) {
        // Keyed on Unit, so initialization runs once each time the screen enters composition;
        // isLoading starts true anyway, and the spinner shows from the first frame.
        isLoading = true
        try {
            // 加载规格分类
            resolvedCategories = materialCategoryRepository.loadCategories()

            // 处理 records，更新 materialName
            val updatedRecords = actualRecords.map { record ->
                val category = resolvedCategories.firstOrNull { cat -> cat.id == record.materialType }
                // A category is matched only by id == materialType; when none matches, the raw
                // materialType becomes the display name, so a record of type "A1" with no such
                // category is shown as "A1".
                val name = category?.name ?: record.materialType
                // copy changes only materialName; actualRecords itself keeps the old values, and
                // only the copies reach the view model and the notes lookups.
                record.copy(materialName = name)
            }

            // 初始化表单
            viewModel.initializeForm(updatedRecords, resolvedCategories)

            // 加载 notes（用于获取 measurementValue），没有 token 时跳过
            val token = userManager.getToken()
            // Notes are fetched after initializeForm, one request per record in sequence, and only
            // for records that have a countConvertId. A failed request or a null note leaves no
            // entry, so that record's table row shows a 0.00 length and falls back to totalCount.
            // With no token, notes stays empty.
            if (token != null) {
                // The map is collected locally and written to state once at the end, so the table
                // recomposes once rather than after each note. Records sharing a countConvertId
                // share one entry, and the later result wins.
                val notesMap = mutableMapOf<String, NoteModel>()
                updatedRecords.forEach { record ->
                    record.countConvertId?.let { countConvertId ->
                        noteRepository.getNoteByCountConvertId(countConvertId, token)
                            .onSuccess { note ->
                                if (note != null) {
                                    notesMap[countConvertId] = note
                                }
                            }
                    }
                }
                // Assigning a new map (not mutating the old one) is what makes the notes state
                // change visible to SummaryTableView.
                notes = notesMap
            }

            // The spinner is cleared only after every note request has returned, so a slow lookup
            // delays the whole list.
            isLoading = false
        } catch (e: Exception) {
            // Any exception from loading categories, initializing the form or fetching notes ends
            // here. The list then shows whatever state was reached, and notes stays as it was
            // before the failure.
            isLoading = false
            // showSnackbar suspends until the message is dismissed or times out; the message
            // embeds e.message, which prints as "null" when the exception has none.
            snackbarHostState.showSnackbar(
                message = "初始化表单失败: ${e.message}",
                duration = SnackbarDuration.Long
            )
        }
    }

    // The outer Box lays the save button over the Scaffold, so the button stays fixed while the
    // list scrolls under it.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF2F2F7))) {
        // paddingValues carries the top bar's height and is applied to both the spinner and the
        // list, so neither is drawn under the bar.
        Scaffold(
            topBar = {
                val showDeleteMenu = remember { mutableStateOf(false) }
                CenterAlignedTopAppBar(
                    title = { FormCreationScreenTitle() },
                    navigationIcon = { FormCreationNavigationIcon(onDismiss) },
                    actions = {
                        FormCreationTopBarActions(
                            scope = scope,
                            uiState = uiState,
                            context = context,
                            showDeleteMenu = showDeleteMenu,
                            snackbarHostState = snackbarHostState
                        )
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
                )
            },
            // Raised by the save button's 50 dp and its 20 dp bottom padding, so a message shows
            // above the button instead of under it.
            snackbarHost = { SnackbarHost(snackbarHostState, modifier = Modifier.padding(bottom = 70.dp)) },
            containerColor = Color(0xFFF2F2F7)
        ) { paddingValues ->
            if (isLoading) {
                // Shown while isLoading is true, both on first composition and while notes are
                // still being fetched.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // Items have no keys, so they are tracked by position; the summary and thumbnail
                // items appear or vanish as their lists become non-empty.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentPadding = PaddingValues(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // 表单头部信息
                    item {
                        // The header, name and footer items each get both the view model (for
                        // actions) and the current uiState snapshot (for display).
                        FormCreationHeaderItem(model = viewModel, uiState = uiState)
                    }

                    // 表单名称输入
                    item {
                        FormCreationNameItem(model = viewModel, uiState = uiState)
                    }

                    // 汇总表格部分
                    if (uiState.summaryRows.isNotEmpty()) {
                        // The table is built only when there are summary rows; it takes the
                        // categories and notes loaded by this screen, not from uiState.
                        item {
                            FormCreationSummaryItem(
                                model = viewModel,
                                uiState = uiState,
                                materialCategories = resolvedCategories,
                                notes = notes
                            )
                        }
                    }

                    // 记录缩略图部分
                    if (uiState.formRecords.isNotEmpty()) {
                        // Thumbnails show only while formRecords is non-empty, so deleting the
                        // last record removes the whole item.
                        item {
                            FormCreationRecordsItem(model = viewModel, uiState = uiState)
                        }
                    }

                    // 表单生成指导文字 & 底部占位
                    item { FormCreationFooterItem(model = viewModel, uiState = uiState) }
                    // The empty item has no size of its own, but spacedBy still puts 20 dp before
                    // it, which adds to the 16 dp of content padding at the end of the list.
                    item { }
                }
            }
        }

        // Bottom button wrapped in padded box
        Box(modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)) {
            // Enabled only when formName is non-empty; a name of only spaces still counts as
            // filled. onFormSaved is passed straight to saveForm as its success callback.
            Button(
                onClick = {
                    viewModel.saveForm(
                        onSuccess = onFormSaved,
                        onError = { errorMessage ->
                            scope.launch {
                                // Each error starts its own coroutine in the screen scope, because
                                // onError is a plain callback and the snackbar call must run in a
                                // coroutine.
                                showErrorSnackbar(snackbarHostState, errorMessage)
                            }
                        }
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = uiState.formName.isNotEmpty(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (uiState.formName.isNotEmpty()) Color(0xFF007AFF) else Color.Gray.copy(alpha = 0.3f),
                    contentColor = Color.White,
                    disabledContainerColor = Color.Gray.copy(alpha = 0.3f),
                    disabledContentColor = Color.White
                )
            ) { FormCreationPrimaryButtonContent() }
        }
    }
}

/**
 * White, full-width section with a semibold title and content inset by 16 dp. The content sits in
 * a Box, so several top-level children would overlap rather than stack.
 */
@Composable
fun FormSection(
    title: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(vertical = 12.dp)
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        
        Spacer(modifier = Modifier.height(12.dp))
        
        Box(
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            content()
        }
    }
}

/**
 * Draws one block per summary row: a line for each record in groupedRecords[row.id], then a tinted
 * total line with an editable length, then a divider. A summary row with no records still gets its
 * total line. The columns are 45 dp, a weighted category column, 75, 70 and 75 dp; header, record
 * and total lines all use these same widths so the columns line up.
 */
@Composable
fun SummaryTableView(
    summaryRows: List<FormSummaryRow>,
    groupedRecords: Map<String, List<HistoryRecord>>,
    materialCategories: List<MaterialCategory>,
    onLengthChange: (String, Double) -> Unit,
    notes: Map<String, NoteModel> = emptyMap()
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clip(RoundedCornerShape(8.dp))
            .border(0.5.dp, Color.Gray.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
    ) {
        // 表头
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Gray.copy(alpha = 0.1f))
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Column widths here must stay equal to those in the record and total lines, or the
            // columns will drift apart.
            Box(
                modifier = Modifier.width(45.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("序号", color = Color.Gray, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Text(
                text = "品类",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = Color.Gray,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "长度(m)",
                modifier = Modifier.width(75.dp),
                color = Color.Gray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Text(
                text = "数量",
                modifier = Modifier.width(70.dp),
                color = Color.Gray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            Text(
                text = "小计(m)",
                modifier = Modifier.width(75.dp),
                color = Color.Gray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End
            )
        }

        HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))

        // 数据行
        summaryRows.forEachIndexed { index, row ->
            // 获取该分组的所有记录
            val groupRecords = groupedRecords[row.id] ?: emptyList()
            
            // 为每条记录显示一行
            groupRecords.forEachIndexed { recordIndex, record ->
                // 计算全局序号（从0开始）
                val globalIndex = summaryRows.take(index).sumOf { groupedRecords[it.id]?.size ?: 0 } + recordIndex
                
                // 获取尺寸和数量
                // 从 notes 中获取该记录对应的 measurement_value
                val note = record.countConvertId?.let { countConvertId -> notes[countConvertId] }
                // Length comes only from the record's note; without a note it is 0.0, so both
                // length and subtotal show grey 0.00.
                val measurementValue = note?.measurementValue ?: 0.0
                // The note's quantity takes priority over the record's own totalCount.
                val quantity = note?.quantity ?: record.totalCount
                
                // 每行高度固定为 35dp
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .height(35.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 序号（垂直居中）
                    Box(
                        modifier = Modifier.width(45.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // globalIndex is the total record count of all earlier groups plus
                        // recordIndex. With groups of 2 and 3 records, the second group's first
                        // record gets 2 + 0 = 2 and is shown as 3. The sum is recomputed for every
                        // record.
                        Text(
                            "${globalIndex + 1}",
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    
                    // 品类（第一行显示，其他行为空，垂直居中）
                    if (recordIndex == 0) {
                        // The category name appears only on a group's first record; a null
                        // materialName shows as blank.
                        Text(
                            text = record.materialName ?: "",
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 8.dp),
                            color = Color.Black,
                            fontSize = 14.sp
                        )
                    } else {
                        // The Spacer takes the same weight and start padding as the name Text, so
                        // the later columns stay aligned on lines without a name.
                        Spacer(modifier = Modifier
                            .weight(1f)
                            .padding(start = 8.dp))
                    }
                    
                    // 长度（垂直居中）
                    Text(
                        "%.2f".format(measurementValue),
                        modifier = Modifier.width(75.dp),
                        color = if (measurementValue > 0) Color.Black else Color.Gray,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    
                    // 数量（垂直居中）
                    Text(
                        "$quantity",
                        modifier = Modifier.width(70.dp),
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    
                    // 小计（垂直居中）
                    val subtotal = measurementValue * quantity
                    // Per-record subtotal is length times quantity, for example 2.5 × 4 = 10.00;
                    // it is only displayed. The total line below shows row.length, row.quantity
                    // and row.subtotal from the summary row rather than summing these lines.
                    Text(
                        "%.2f".format(subtotal),
                        modifier = Modifier.width(75.dp),
                        color = if (subtotal > 0) Color.Black else Color.Gray,
                        fontSize = 14.sp,
                        textAlign = TextAlign.End
                    )
                }
                
                // 每行之间添加分隔线（极细的水平线）
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )
            }

            // 汇总行
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF007AFF).copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .height(35.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fills the number column so that "总计" lines up under the category names.
                Spacer(modifier = Modifier.width(45.dp))
                
                Text(
                    "总计",
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // 使用可编辑的 TextField
                var lengthText by remember(row.id) { mutableStateOf("%.2f".format(Locale.ROOT, row.length)) }
                // The text is seeded from row.length only when row.id changes, with a decimal point
                // whatever the locale, so toDoubleOrNull reads it. After that, edits to row.length
                // made elsewhere do not refresh the field. Text that does not parse (empty, "-") is
                // reported as 0.0, while the field keeps the raw text.
                TextField(
                    value = lengthText,
                    onValueChange = { newText ->
                        lengthText = newText
                        onLengthChange(row.id, newText.toDoubleOrNull() ?: 0.0)
                    },
                    modifier = Modifier.width(75.dp),
                    textStyle = TextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.Black,
                        unfocusedTextColor = Color.Black,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                // Read straight from the FormSummaryRow. After onLengthChange, this line shows new
                // values only when the caller supplies an updated row.
                Text(
                    "${row.quantity}",
                    modifier = Modifier.width(70.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // Formatted with the default locale, while the editable length above uses
                // Locale.ROOT.
                Text(
                    "%.2f".format(row.subtotal),
                    modifier = Modifier.width(75.dp),
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End
                )
            }

            // The thicker divider closes each group, separating it from the next group's records.
            HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))

            // 分组之间添加间距（除了最后一组）
            if (index < summaryRows.size - 1) {
                // The gap is added only between groups: the index < size − 1 check leaves none
                // after the last group.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(Color.Gray.copy(alpha = 0.05f))
                )
            }
        }
    }
}

/**
 * Shows the form's records as a three-column grid of square thumbnails, ordered and numbered by
 * their position in the summary table. The grid is given a fixed height so it can sit inside the
 * screen's LazyColumn.
 */
@Composable
fun RecordThumbnailsView(
    records: List<FormRecordItem>,
    summaryRows: List<FormSummaryRow>,
    groupedRecords: Map<String, List<HistoryRecord>>,
    onDelete: (String) -> Unit
) {
    // 按汇总行顺序计算全局序号（从1开始），与汇总表格的序号连续
    fun calculateGlobalIndex(item: FormRecordItem): Int {
        // Positions are 1-based, to match the table's displayed numbers.
        var globalIndex = 1
        // Walks the groups in summaryRows order, which is the same order SummaryTableView uses to
        // print them.
        for (row in summaryRows) {
            val rowRecords = groupedRecords[row.id] ?: emptyList()
            for (record in rowRecords) {
                // A FormRecordItem is matched to a HistoryRecord by equal id; the first match
                // wins.
                if (record.id == item.id) {
                    return globalIndex
                }
                // The counter advances over every record passed, so the position counts records
                // from all earlier groups.
                globalIndex++
            }
        }
        // When no record matches, the result is the total count plus one. Groups [a, b] and [c]
        // give a → 1, b → 2, c → 3 and an unmatched item → 4. Every unmatched item shares that
        // number, and a stable sort keeps them last, in their input order.
        return globalIndex
    }

    // 按汇总行顺序排序
    val sortedRecords = records.sortedBy { item -> calculateGlobalIndex(item) }
    
    // 使用 3 列 Grid 布局，每行高度 120dp，行数向上取整
    val gap = 12.dp // 间距
    val columns = 3
    // Row count is rounded up by integer division, counted at 120 dp a row: 7 records give (7 + 2)
    // / 3 = 3 rows, or 360 dp, and 0 records give 0 dp. A vertical lazy grid inside a LazyColumn
    // needs a bounded height like this.
    val gridHeight = ((sortedRecords.size + columns - 1) / columns * 120).dp
    
    // Cell height is set by RecordThumbnail's square image, not by gridHeight; gridHeight only
    // sets the space the grid gets.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxWidth()
            .height(gridHeight)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(gap), // 行间距
        horizontalArrangement = Arrangement.spacedBy(gap) // 列间距
    ) {
        // Cells have no keys, so they are tracked by position in sortedRecords; the delete
        // callback reports the record's id, not its position.
        items(sortedRecords) { item ->
            // 计算全局序号（从1开始）
            // The sequence is recomputed per cell, with the same rule used for sorting, so the
            // badge matches the table number.
            RecordThumbnail(
                record = item,
                sequence = calculateGlobalIndex(item),
                onDelete = { onDelete(item.id) }
            )
            // 宽高比已经在 RecordThumbnail 内部通过 aspectRatio = 1.0f 设置
        }
    }
}

/**
 * Square, cropped image of the record with a number badge at the top left, a red delete dot at the
 * top right, and a dark strip at the bottom with the category name and quantity.
 */
@Composable
fun RecordThumbnail(
    record: FormRecordItem,
    sequence: Int,
    onDelete: () -> Unit
) {
    // Box draws its children in order, so each later overlay is drawn on top of the image.
    Box {
        // 使用 coil 的 AsyncImage 加载远程图片
        AsyncImage(
            model = record.imageUrl ?: "",
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.0f)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        
        // 序号徽章（左上角）
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(4.dp)
                .size(24.dp)
        ) {
            // A 16 dp circle pinned inside a 24 dp box with 4 dp padding; the number is drawn at 9
            // sp so that two digits still fit.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.TopStart)
                    .background(Color(0xFF007AFF), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "$sequence",
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 9.sp
                )
            }
        }
        
        // 删除按钮（右上角）
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(24.dp)
        ) {
            // clickable is applied to the 16 dp red circle itself, so only the visible dot
            // responds to taps, not the surrounding 24 dp box.
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.TopEnd)
                    .background(Color.Red, CircleShape)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "×",
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 8.sp
                )
            }
        }
        
        // 底部信息：半透明黑色背景，显示品类名称和数量
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(30.dp)
                .background(Color.Black.copy(alpha = 0.65f)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Two lines at a 12 sp line height are stacked and centred inside the 30 dp strip.
            Text(
                record.materialName,
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp
            )
            // Quantity is shown as the record's value, with no formatting.
            Text(
                "${record.quantity}",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 12.sp
            )
        }
    }
}
