/*
 * Shows one saved recognition record with its photo, markers, count, category, time and optional
 * note. The record id goes to HistoryDetailViewModel.loadDetail; when uiState later carries a
 * detail, a second effect resolves the category, annotation style, mask strokes and bitmap into
 * local state, and the layout redraws from that state. The body picks the detail first, then the
 * loading spinner, then the error text. AnnotatedDetailImage maps every stored coordinate to the
 * screen with one factor: the canvas width divided by the bitmap width.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.AnnotationShape
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaskType
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.NoteRepository
import com.jason.aismartcount.ui.viewmodel.HistoryDetailViewModel
import com.jason.aismartcount.ui.viewmodel.HistoryDetailViewModelFactory
import kotlin.math.abs

/**
 * 识别记录详情：原图与标注、数量、品类、时间和备注；右上角图标添加或编辑备注。
 */
@Composable
fun HistoryDetailScreen(
    recordId: String,
    onBackClick: () -> Unit,
    onNoteClick: (String) -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory and its repositories only matter on the first composition.
    val viewModel: HistoryDetailViewModel = viewModel(
        factory = HistoryDetailViewModelFactory(HistoryRepository(), NoteRepository(context), UserManager(context))
    )
    val uiState = viewModel.uiState.collectAsState()
    // The following four values stay at their defaults until the detail effect fills them in;
    // while image is null the picture and its markers are left out.
    var image by remember { mutableStateOf<Bitmap?>(null) }
    var style by remember { mutableStateOf(AnnotationStyle()) }
    var maskPaths by remember { mutableStateOf<List<MaskPath>>(emptyList()) }
    var category by remember { mutableStateOf<MaterialCategory?>(null) }
    val detail = uiState.value.detail

    // Reloaded on each entry, so a note saved on the note page shows when coming back.
    LaunchedEffect(recordId) { viewModel.loadDetail(recordId) }
    // Keyed on the detail object, so each new detail restarts this block and cancels a run that
    // has not finished. The image is assigned last, so when the picture first appears its style
    // and masks are already set.
    LaunchedEffect(detail) {
        val loaded = detail ?: return@LaunchedEffect
        // If no category id equals the record's materialType, category stays null; the count then
        // uses the unit 根 and the category row shows the raw materialType.
        category = MaterialCategoryRepository(context).loadCategories().firstOrNull { it.id == loaded.materialType }
        style = resolveAnnotationStyle(context, loaded, AnnotationStyle())
        maskPaths = loadMaskPaths(context, loaded.id.toString(), loaded.countConvertIdString, loaded)
        // A record without imageUrl sets image back to null, so no picture is drawn.
        image = loaded.imageUrl?.let { loadDetailImage(context, it) }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("识别详情") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    val countConvertId = detail?.countConvertIdString
                    IconButton(onClick = { countConvertId?.let(onNoteClick) }, enabled = countConvertId != null) {
                        // Receives the State holder itself rather than its current value.
                        NoteIconContent(uiState)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // The branch order matters: a loaded detail hides any later loading or error flag. The
            // spinner shows only when there is no detail, and the error shows only when there is
            // neither a detail nor a load in progress; otherwise the box stays empty.
            when {
                detail != null -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A null dot list draws the photo and masks with no markers.
                    image?.let { AnnotatedDetailImage(it, detail.dots.orEmpty(), style, maskPaths) }
                    // The time is shown as stored, with T turned into a space and everything from
                    // the first '.' removed. A value shaped yyyy-MM-ddTHH:mm:ss.SSS becomes
                    // yyyy-MM-dd HH:mm:ss; a value with no '.' keeps its whole tail.
                    DetailCard(
                        "数量" to "${detail.totalCount} ${category?.unit ?: "根"}",
                        "品类" to (category?.name ?: detail.materialType),
                        "时间" to detail.createdAt.replace("T", " ").substringBefore(".")
                    )
                    // The second card appears only after a note has loaded; a missing enterprise
                    // name or remark leaves its label followed by nothing.
                    uiState.value.note?.let { note ->
                        DetailCard(
                            "测量" to "${note.measurementCategory} ${note.measurementValue}",
                            "企业名称" to (note.unitName ?: ""),
                            "备注" to (note.notes ?: "")
                        )
                    }
                }
                uiState.value.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                uiState.value.error != null -> Text(uiState.value.error!!, color = Color.Gray, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * One white rounded card with a line of "label：value" for each pair, in the order given.
 */
@Composable
private fun DetailCard(vararg rows: Pair<String, String>) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        rows.forEach { (label, value) ->
            Text("$label：$value", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** The photo scaled to the width, with the mask strokes and one marker per dot in the record's style. */
@Composable
private fun AnnotatedDetailImage(image: Bitmap, dots: List<Dot>, style: AnnotationStyle, maskPaths: List<MaskPath>) {
    // The conversion is remembered per Bitmap instance, so it runs again only when a new bitmap
    // arrives.
    val bitmap = remember(image) { image.asImageBitmap() }
    // The canvas takes the photo's proportions; height is held at 1 or more to keep the division
    // finite. For example, a 4000×3000 photo on a 360 dp wide screen gives a 270 dp tall canvas.
    Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1))) {
        // Because the aspect ratio matches, this single factor serves x, y, radii and stroke
        // widths. For example, a 1080 px canvas over a 4000 px photo gives 0.27.
        val scale = size.width / image.width
        drawImage(bitmap, dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
        // Masks are drawn before the markers, so markers always sit on top.
        maskPaths.forEach { mask ->
            val path = Path()
            // The first point starts the path and every later point adds a straight segment; the
            // path stays open, and an empty point list draws nothing.
            mask.points.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(p.x * scale, p.y * scale) else path.lineTo(p.x * scale, p.y * scale)
            }
            // Brush masks darken the photo with half-transparent black; every other mask type
            // lightens it with translucent white.
            val color = if (mask.type == MaskType.Brush) Color.Black.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.3f)
            drawPath(path, color, style = Stroke(width = mask.brushSize * scale))
        }
        // All markers share one color, with the style's opacity used as the alpha.
        val color = style.color.copy(alpha = style.opacity)
        dots.map { it.normalizedForDisplay() }.forEach { dot ->
            val radius = (if (style.useUniformRadius || dot.r <= 0f) style.uniformRadius else dot.r) * scale
            val center = Offset(dot.x * scale, dot.y * scale)
            // The box corners are read only after hasBoxCoordinates passes.
            val box = if (dot.hasBoxCoordinates()) DetailMarkerRect(dot.x1!!, dot.y1!!, dot.x2!!, dot.y2!!) else null
            when {
                // A dot with a box is always drawn as a 2 dp outline, whatever the style's shape.
                // The smaller edge is used as the origin and the absolute size is used, so the two
                // corners may come in either order.
                box != null -> drawRect(color, Offset(minOf(box.left, box.right) * scale, minOf(box.top, box.bottom) * scale),
                    Size(abs(box.width) * scale, abs(box.height) * scale), style = Stroke(2.dp.toPx()))
                // The square is centered on the dot with a side of twice the radius. It is filled
                // when isSolid is set; otherwise it is outlined.
                style.shape == AnnotationShape.Square -> drawRect(color, center - Offset(radius, radius), Size(radius * 2, radius * 2),
                    style = if (style.isSolid) Fill else Stroke(2.dp.toPx()))
                // Any shape other than Square and HollowCircle ends in the filled circle below.
                style.shape == AnnotationShape.HollowCircle -> drawCircle(color, radius, center, style = Stroke(2.dp.toPx()))
                else -> drawCircle(color, radius, center)
            }
        }
    }
}
