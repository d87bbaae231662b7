/*
 * Shows one saved form as a header, a read-only summary table, a grid of numbered record
 * thumbnails and optional notes, and opens any record as a recognition result drawn over the list.
 * The screen keeps all of its state in remembered MutableState holders. It hands the holders
 * themselves, not their values, to FormDetailTopBar and FormDetailGridContent, so writes made
 * there show up here on the next recomposition. FormDetailRecordClick shows how a record tap
 * works: it turns the item into a HistoryRecord and runs loadRecognitionDetail, whose start,
 * success and error callbacks fill the detail holders. RecognitionResultScreen reads those holders
 * while showRecognitionDetail is true, and a non-empty detailErrorMessage raises an alert on top
 * of it.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.repository.FormRepository
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.utils.PDFGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 分录单详情：表头、汇总、点数记录（点开看识别结果）、备注；右上角分享 PDF。 */
@Composable
fun FormDetailScreen(formId: String, onBack: () -> Unit, onFeedback: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val pdfGenerator = remember { PDFGenerator(context) }
    // form is null both while loading and when loadForm finds nothing, and isLoadingForm tells the
    // two cases apart.
    val form = remember { mutableStateOf<FormModel?>(null) }
    val isLoadingForm = remember { mutableStateOf(true) }
    val isGeneratingPDF = remember { mutableStateOf(false) }
    val historyRepository = remember { HistoryRepository() }
    val recognitionRepository = remember { RecognitionRepository() }
    val recognitionCacheManager = remember { RecognitionCacheManager(context) }
    val userManager = remember { UserManager(context) }
    val materialCategories = remember { mutableStateOf<List<MaterialCategory>>(emptyList()) }
    // The detail holders describe the one record currently open. Dismissing clears only the result
    // and the image, and the next open overwrites the rest.
    val isLoadingDetail = remember { mutableStateOf(false) }
    val detailErrorMessage = remember { mutableStateOf("") }
    val showRecognitionDetail = remember { mutableStateOf(false) }
    val detailImage = remember { mutableStateOf<Bitmap?>(null) }
    val detailResult = remember { mutableStateOf<APIRecognitionResult?>(null) }
    val detailMaterialName = remember { mutableStateOf("") }
    // The unit defaults to 根 until a loaded record supplies its own.
    val detailMaterialUnit = remember { mutableStateOf("根") }
    // An empty string means no record id and is turned into null before it reaches
    // RecognitionResultScreen.
    val detailRecordId = remember { mutableStateOf("") }
    val detailSourceImageUrl = remember { mutableStateOf<String?>(null) }
    // Passed to reRecognizeFormDetail, which writes them while it runs. The screen then reads them
    // back as isReRecognizing and pendingRegionBox.
    val detailReRecognizing = remember { mutableStateOf(false) }
    val detailPendingRegionBox = remember { mutableStateOf<PendingRegionBox?>(null) }

    // Keyed on formId, so a different id reloads everything. isLoadingForm turns false as soon as
    // loadForm returns and before the categories load, so a missing form shows 表单不存在 at once.
    // Until the categories arrive, the category lookup for an open detail finds nothing.
    LaunchedEffect(formId) {
        form.value = FormRepository(context).loadForm(formId)
        isLoadingForm.value = false
        materialCategories.value = MaterialCategoryRepository(context).loadCategories()
    }

    // The top bar object is rebuilt on every composition and invoked at once. It reads form and
    // isGeneratingPDF through their holders, so the share action always follows their current
    // values.
    Scaffold(
        topBar = { FormDetailTopBar(onBack, scope, pdfGenerator, context, isGeneratingPDF, form, snackbarHostState)() },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF2F2F7)
    ) { padding ->
        val formData = form.value
        // Three outcomes: null while loading shows a spinner, null after loading shows 表单不存在, and
        // a loaded form shows the sections.
        if (formData == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (isLoadingForm.value) CircularProgressIndicator() else Text("表单不存在", color = Color.Gray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                item {
                    FormSection(title = formData.formName) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (formData.companyName.isNotEmpty()) Text("公司名称：${formData.companyName}", fontSize = 14.sp)
                            // createdAt is read as epoch milliseconds and formatted with the
                            // device's default locale and time zone.
                            Text(
                                "制表时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(formData.createdAt)),
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
                // The summary rows are shown as saved. Nothing here recomputes them from the
                // records.
                item { FormSection(title = "内容") { FormDetailSummaryTable(formData) } }
                item {
                    FormSection(title = "点数记录") {
                        // Receives the shared detail holders, so a thumbnail tap can open the
                        // recognition detail that is declared further down in this composable.
                        FormDetailGridContent(
                            formData, historyRepository, recognitionRepository, recognitionCacheManager, userManager, context,
                            materialCategories, isLoadingDetail, detailErrorMessage, showRecognitionDetail, detailImage,
                            detailResult, detailMaterialName, detailMaterialUnit, detailRecordId, detailSourceImageUrl
                        )
                    }
                }
                // The notes section is left out entirely when the notes are empty, so the list
                // then ends with the records.
                if (formData.notes.isNotEmpty()) item { FormSection(title = "备注") { FormDetailNotesContent(formData) } }
            }
        }
    }

    // A record of the form opened as its recognition result, to edit, save or count again.
    if (showRecognitionDetail.value) {
        // The category is the first loaded category whose id equals the result's materialType. It
        // is null while the result or the category list is missing.
        RecognitionResultScreen(
            result = detailResult.value,
            image = detailImage.value,
            onDismiss = {
                showRecognitionDetail.value = false
                detailResult.value = null
                detailImage.value = null
            },
            recordId = detailRecordId.value.ifEmpty { null },
            sourceImageUrl = detailSourceImageUrl.value,
            category = materialCategories.value.firstOrNull { it.id == detailResult.value?.materialType },
            materialName = detailMaterialName.value,
            materialUnit = detailMaterialUnit.value,
            isLoading = isLoadingDetail.value,
            isReRecognizing = detailReRecognizing.value,
            pendingRegionBox = detailPendingRegionBox.value,
            onPendingRegionBoxConsumed = { detailPendingRegionBox.value = null },
            onReRecognize = { category ->
                scope.launch {
                    // Runs in the screen's scope with the same holders, so its results land in the
                    // detail that is already open.
                    reRecognizeFormDetail(
                        userManager, category, detailSourceImageUrl, detailErrorMessage, detailRecordId, detailResult,
                        detailImage, materialCategories, detailReRecognizing, context, recognitionRepository,
                        recognitionCacheManager, detailPendingRegionBox, detailMaterialName, detailMaterialUnit
                    )
                }
            }
        )
    }
    // Tapping outside the dialog only clears the message. If loading failed, that leaves an empty
    // detail open, and only the button also closes it.
    if (detailErrorMessage.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { detailErrorMessage.value = "" },
            text = { Text(detailErrorMessage.value) },
            confirmButton = {
                TextButton(onClick = {
                    detailErrorMessage.value = ""
                    // Nothing to show when the record itself could not be opened.
                    if (detailResult.value == null) showRecognitionDetail.value = false
                }) { Text("知道了") }
            }
        )
    }
}

/** The saved summary rows, read-only: 品类, 长度, 数量, 小计. */
@Composable
private fun FormDetailSummaryTable(form: FormModel) {
    // A header row is put in front of one row per summary row, so index 0 is always the header and
    // gets the grey styling. Numbers use two decimals in the default locale: a length of 6.0 shows
    // as 6.00.
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        listOf(listOf("品类", "长度(m)", "数量", "小计(m)")).plus(
            form.summaryRows.map { listOf(it.categoryName, "%.2f".format(it.length), "${it.quantity}", "%.2f".format(it.subtotal)) }
        ).forEachIndexed { index, cells ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(if (index == 0) Color.Gray.copy(alpha = 0.1f) else Color.White)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                // The first column has weight 1.4 and the other three weight 1. The name therefore
                // gets 1.4 / 4.4 of the width, about 32%, and each number column about 23%.
                cells.forEachIndexed { column, text ->
                    Text(
                        text,
                        modifier = Modifier.weight(if (column == 0) 1.4f else 1f),
                        color = if (index == 0) Color.Gray else Color.Black,
                        fontSize = 13.sp,
                        textAlign = if (column == 0) TextAlign.Start else TextAlign.Center
                    )
                }
            }
        }
    }
}

/** A numbered thumbnail of one record of the form; a tap opens its recognition result. */
@Composable
internal fun RecordThumbnailView(record: FormRecordItem, globalIndex: Int, onClick: () -> Unit) {
    Box(modifier = Modifier.clickable(onClick = onClick)) {
        // fillMaxWidth together with aspectRatio(1f) makes each thumbnail a square as wide as its
        // cell. Crop fills the square, and the grey background keeps the cell's shape while the
        // image is missing.
        AsyncImage(
            model = record.imageUrl ?: "",
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFE5E5EA)),
            contentScale = ContentScale.Crop
        )
        // The badge shows globalIndex as given, so the caller decides where numbering starts.
        Box(
            modifier = Modifier.align(Alignment.TopStart).padding(4.dp).size(16.dp).background(Color(0xFF007AFF), CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("$globalIndex", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp) }
        // The 30.dp strip fits the two lines of 12.sp line height, name above quantity, over the
        // bottom of the image.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(30.dp).background(Color.Black.copy(alpha = 0.65f)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(record.materialName, color = Color.White, fontSize = 9.sp, lineHeight = 12.sp)
            Text("${record.quantity}", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp)
        }
    }
}

/** Opens [item] as a recognition result, the way a history row does, into the form detail's states. */
internal class FormDetailRecordClick(
    private val item: FormRecordItem,
    private val historyRepository: HistoryRepository,
    private val recognitionRepository: RecognitionRepository,
    private val recognitionCacheManager: RecognitionCacheManager,
    private val userManager: UserManager,
    private val context: Context,
    private val categories: MutableState<List<MaterialCategory>>,
    private val isLoadingDetail: MutableState<Boolean>,
    private val detailErrorMessage: MutableState<String>,
    private val showRecognitionDetail: MutableState<Boolean>,
    private val detailImage: MutableState<Bitmap?>,
    private val detailResult: MutableState<APIRecognitionResult?>,
    private val detailMaterialName: MutableState<String>,
    private val detailMaterialUnit: MutableState<String>,
    private val detailRecordId: MutableState<String>,
    private val detailSourceImageUrl: MutableState<String?>
) : () -> Unit {
    /**
     * Reuses the history loader by building a HistoryRecord from the form item. The item's id
     * fills both id and countConvertId, and quantity becomes totalCount.
     */
    override fun invoke() {
        val record = HistoryRecord(
            id = item.id, countConvertId = item.id, materialType = item.materialType, materialName = item.materialName,
            totalCount = item.quantity, imageUrl = item.imageUrl, createdAt = item.timestamp
        )
        // onStart opens the detail at once in its loading state. onSuccess fills every detail
        // holder before it clears loading. onError sets only the message, so result stays null and
        // the alert's button also closes the detail.
        loadRecognitionDetail(
            record, categories.value, historyRepository, recognitionRepository, recognitionCacheManager, userManager, context,
            onStart = {
                isLoadingDetail.value = true
                detailErrorMessage.value = ""
                showRecognitionDetail.value = true
            },
            onSuccess = { bitmap, result, name, unit, recordId, imageUrl ->
                detailImage.value = bitmap
                detailResult.value = result
                detailMaterialName.value = name
                detailMaterialUnit.value = unit
                detailRecordId.value = recordId
                detailSourceImageUrl.value = imageUrl
                isLoadingDetail.value = false
            },
            onError = { message ->
                detailErrorMessage.value = message
                isLoadingDetail.value = false
            }
        )
    }
}
