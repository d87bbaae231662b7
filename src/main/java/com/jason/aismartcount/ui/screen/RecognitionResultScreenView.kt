/*
 * Shows one recognition result as an image with a marker per dot and keeps the count of the dots
 * that count, while letting the user edit dots, masks, the region box, crop, marker style and
 * manual-count labels, and export or share the annotated image. RecognitionResultScreen wraps
 * everything in a key so that a different result throws away all remembered state.
 * RecognitionResultContent owns that state as remembered MutableStates and hands them to helpers
 * such as loadCachedRecognitionState, handleRecognitionGestures, cropAndRecognize and
 * SaveRecognitionResultTask, which read and write them directly. On entry, an effect fills dots,
 * style, masks and region from cached edits or defaults. After that, canvas gestures edit dots,
 * boxes and the viewport, and the bottom panel follows one priority (mask, style, crop, tools)
 * that leave() also uses to close modes before any save prompt.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.ManualCountStore
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.ManualCountRules
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaskPoint
import com.jason.aismartcount.data.model.MaskType
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toComposeColor
import com.jason.aismartcount.data.model.toDisplayStyle
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.ui.components.AnnotationStyleConfigView
import com.jason.aismartcount.ui.components.MaskConfigView
import com.jason.aismartcount.ui.components.RegionSelectionArea
import com.jason.aismartcount.utils.UmengShareHelper
import com.jason.aismartcount.utils.VisibleCountCalculator
import com.jason.aismartcount.utils.MaskPathHelper
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The recognition result: the image with a marker per dot and the count of the dots that count
 * (inside the region box, not under a mask). Hosted by the camera screen and the history detail.
 *
 * @param result the result to show; the screen starts over when another result (timestamp, id or
 * material) arrives, while edits reported through [onDotsChanged] keep it.
 * @param recordId the history record the result belongs to; null for a fresh recognition, whose
 * cache key is then the result's countConvertId.
 * @param sourceImageUrl the uploaded image's URL, kept with the cached edits.
 * @param category the material counted; crop needs it, and its marker radius scale sizes markers.
 * @param pendingRegionBox a region box the host fetched (type=box); applied once per token, then
 * [onPendingRegionBoxConsumed] is called.
 * @param onDotsChanged gets the full dot list after each add or delete.
 * @param onCropRecognized gets the cropped image, its URL and its result; crop is offered only
 * with it.
 * @param onReRecognize counts the same image again with another material; offered only with it.
 * @param onOpenManualRecord opens a record of the local manual-count history.
 */
@Composable
fun RecognitionResultScreen(
    result: APIRecognitionResult?,
    image: Bitmap?,
    onDismiss: () -> Unit,
    recordId: String? = null,
    sourceImageUrl: String? = null,
    category: MaterialCategory? = null,
    materialName: String? = null,
    materialUnit: String? = null,
    isLoading: Boolean = false,
    isReRecognizing: Boolean = false,
    pendingRegionBox: PendingRegionBox? = null,
    onPendingRegionBoxConsumed: () -> Unit = {},
    onDotsChanged: ((List<Dot>) -> Unit)? = null,
    onCropRecognized: ((Bitmap, String, APIRecognitionResult, MaterialCategory) -> Unit)? = null,
    onReRecognize: ((MaterialCategory) -> Unit)? = null,
    onOpenManualRecord: ((ManualCountHistoryRecord, Bitmap) -> Unit)? = null,
) {
    // When any of these four values changes, everything remembered inside is recreated and the
    // entry effect runs again. A host that passes the same result back after onDotsChanged keeps
    // the timestamp, id and material, so the user's edits survive.
    key(result?.timestamp, result?.countConvertId, result?.materialType, recordId) {
        // Every argument is positional, so this order must match the parameter order of
        // RecognitionResultContent exactly.
        RecognitionResultContent(
            result, image, onDismiss, recordId, sourceImageUrl, category, materialName, materialUnit,
            isLoading, isReRecognizing, pendingRegionBox, onPendingRegionBoxConsumed, onDotsChanged,
            onCropRecognized, onReRecognize, onOpenManualRecord,
        )
    }
}

/**
 * The opt-in covers ModalBottomSheet in the share sheet. Every state below lives only as long as
 * the key scope above, and the helpers that receive these MutableStates share them with the UI.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecognitionResultContent(
    result: APIRecognitionResult?,
    image: Bitmap?,
    onDismiss: () -> Unit,
    recordId: String?,
    sourceImageUrl: String?,
    category: MaterialCategory?,
    materialName: String?,
    materialUnit: String?,
    isLoading: Boolean,
    isReRecognizing: Boolean,
    pendingRegionBox: PendingRegionBox?,
    onPendingRegionBoxConsumed: () -> Unit,
    onDotsChanged: ((List<Dot>) -> Unit)?,
    onCropRecognized: ((Bitmap, String, APIRecognitionResult, MaterialCategory) -> Unit)?,
    onReRecognize: ((MaterialCategory) -> Unit)?,
    onOpenManualRecord: ((ManualCountHistoryRecord, Bitmap) -> Unit)?,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The user manager and repository are created once per key scope and passed to crop and
    // exit-save.
    val userManager = remember { UserManager(context) }
    val recognitionRepository = remember { RecognitionRepository() }
    val manualCountStore = remember { ManualCountStore(context) }
    // When a result is present, it alone decides the mode through isManualCountResult; the
    // category is consulted only when there is no result, and with neither the screen is not in
    // manual count.
    val isManualCount = result?.let(::isManualCountResult) ?: (category?.isManualCount() == true)
    // A missing category or scale gives factor 1.0, which sizes markers through the loaders and
    // radiusRangeFor.
    val markerRadiusScale = (category?.markerRadiusScale ?: 1.0).toFloat()
    // The unit falls back from the host's unit to the category's, then to a fixed word that
    // depends on the mode.
    val unit = materialUnit ?: category?.unit ?: if (isManualCount) "个" else "根"

    // Dots, masks, region and style.
    val dots = remember { mutableStateOf<List<Dot>>(emptyList()) }
    // The dot list as first loaded. It is handed to the entry loaders and to cropAndRecognize;
    // this file never reads it.
    val originalDots = remember { mutableStateOf<List<Dot>>(emptyList()) }
    // These readiness flags are only passed to the loaders, which report through them.
    val isDotsInitialized = remember { mutableStateOf(false) }
    val isStyleInitialized = remember { mutableStateOf(false) }
    // Set when the user picks a different marker shape in the style panel; the loaders receive it
    // alongside the style.
    val hasUserOverriddenAnnotationShape = remember { mutableStateOf(false) }
    val maskPaths = remember { mutableStateOf<List<MaskPath>>(emptyList()) }
    // The working copy of masks while mask mode is on. Confirm copies it into maskPaths; cancel
    // and back reset it from maskPaths, so strokes never reach maskPaths without confirm.
    val tempMaskPaths = remember { mutableStateOf<List<MaskPath>>(emptyList()) }
    // Only handed to the loaders and the crop helper.
    val initialMaskPaths = remember { mutableStateOf<List<MaskPath>>(emptyList()) }
    // The region box is in image pixels. It filters dots whenever regionPreselectionMode is not
    // OFF.
    val regionBox = remember { mutableStateOf<RegionBox?>(null) }
    // The box at entry or after a host-fetched box. The gesture check compares regionBox against
    // it to mark unsaved changes.
    val initialRegionBox = remember { mutableStateOf<RegionBox?>(null) }
    // This is a placeholder until the entry effect reads the saved setting.
    val regionPreselectionMode = remember { mutableStateOf(RegionPreselectionMode.SHOW_AND_COUNT) }
    val annotationStyle = remember { mutableStateOf(AnnotationStyle()) }
    val initialDisplayStyle = remember { mutableStateOf<DisplayStyle?>(null) }
    val isDisplayStylePrepared = remember { mutableStateOf(false) }
    val isHistoryEntryCachePrepared = remember { mutableStateOf(false) }
    // Non-manual dirty flag, set by dot edits, mask confirms that change masks and region drags.
    // Together with hasStyleEdits it decides whether leaving asks first.
    val hasUnsavedChanges = remember { mutableStateOf(false) }
    val hasStyleEdits = remember { mutableStateOf(false) }
    val showExitConfirmation = remember { mutableStateOf(false) }
    val saveErrorMessage = remember { mutableStateOf<String?>(null) }
    val showSaveErrorSnackbar = remember { mutableStateOf(false) }
    // Each snackbar flag is cleared by its own effect after a delay.
    val showSaveSuccessSnackbar = remember { mutableStateOf(false) }

    // Viewport.
    val zoom = remember { mutableStateOf(1f) }
    // A screen-pixel translation added after the zoomed fit origin in ResultCanvas.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // The gesture handler sets this together with the two targets below, and the animation effect
    // clears it when done.
    val isViewportAnimating = remember { mutableStateOf(false) }
    // A null target means that part of the viewport stays where it is during the animation.
    val targetZoomForAnimation = remember { mutableStateOf<Float?>(null) }
    val targetOffsetForAnimation = remember { mutableStateOf<Offset?>(null) }
    // The canvas size comes from onSizeChanged. It is zero before the first layout, and
    // hasValidSizes then stays false.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    // The bitmap's pixel size, set by the entry effect. It stays zero without a result or image,
    // which blocks pending boxes, crop and drawing.
    val imageSize = remember { mutableStateOf(Size.Zero) }

    // Box dragging, crop and mask.
    val isBoxDragging = remember { mutableStateOf(false) }
    // Drag bookkeeping that only handleRecognitionGestures reads and writes.
    val regionBoxDragArea = remember { mutableStateOf<RegionSelectionArea?>(null) }
    val regionBoxAtDragStart = remember { mutableStateOf<RegionBox?>(null) }
    val regionBoxTotalTranslation = remember { mutableStateOf(Offset.Zero) }
    val isCropMode = remember { mutableStateOf(false) }
    // The crop box is set when crop mode starts and cleared on cancel. It is drawn only while
    // isCropMode is true.
    val cropBox = remember { mutableStateOf<RegionBox?>(null) }
    val isCropping = remember { mutableStateOf(false) }
    val isMaskMode = remember { mutableStateOf(false) }
    val showMaskConfig = remember { mutableStateOf(false) }
    val maskType = remember { mutableStateOf(MaskType.Brush) }
    // The brush size in force when a stroke ends is stored in that stroke's MaskPath, so later
    // changes don't resize it.
    val brushSize = remember { mutableStateOf(40f) }
    // Undone mask strokes. The list is cleared by a new stroke, by reset and on entering mask
    // mode, so redo only replays the latest undo chain.
    val maskRedoStack = remember { mutableStateOf<List<MaskPath>>(emptyList()) }
    // Points of the stroke being drawn, in image coordinates. The canvas previews them as an extra
    // path until the drag ends.
    val currentStroke = remember { mutableStateOf<List<MaskPoint>>(emptyList()) }
    val showStyleConfig = remember { mutableStateOf(false) }
    // A snapshot taken when the style panel opens. Cancel and back restore it, and confirm
    // compares against it to decide whether the style changed.
    val styleBeforeEdit = remember { mutableStateOf(AnnotationStyle()) }
    val saveStyleAsDefault = remember { mutableStateOf(false) }
    // Only handed to the gesture handler.
    val lastDeletedBoxSize = remember { mutableStateOf<Pair<Float, Float>?>(null) }

    // Manual count.
    val manualLabels = remember { mutableStateOf<List<ManualCountLabel>>(emptyList()) }
    // Stays empty until the entry effect picks a label. After that it always names an existing
    // label, because delete reassigns it.
    val activeManualLabelId = remember { mutableStateOf("") }
    // Dots of hidden labels leave visibleDotsForCount, and so leave the canvas and export in
    // manual count; they remain in dots.
    val hiddenManualLabelIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // captureManualUndo pushes snapshots here before label edits and deletes, and the gesture
    // handler also pushes here. restoreManualUndo pops them.
    val manualUndoStack = remember { mutableStateOf<List<ManualUndoSnapshot>>(emptyList()) }
    // Tap position, time and undo depth of the last manual tap, kept for the gesture handler.
    val lastManualTapPosition = remember { mutableStateOf<Offset?>(null) }
    val lastManualTapUptime = remember { mutableLongStateOf(0L) }
    val lastManualTapUndoDepth = remember { mutableIntStateOf(0) }
    // Empty means manual-count state hasn't been seeded yet. The entry effect checks this so a
    // rerun doesn't overwrite labels.
    val manualRecordId = remember { mutableStateOf("") }
    val manualImageUri = remember { mutableStateOf("") }
    val manualCreatedAt = remember { mutableLongStateOf(0L) }
    val manualDirty = remember { mutableStateOf(false) }
    val showManualLeave = remember { mutableStateOf(false) }
    val showManualHistory = remember { mutableStateOf(false) }
    // A non-null draft shows the label editor; null closes it.
    val labelEditor = remember { mutableStateOf<ManualLabelDraft?>(null) }
    // A non-null label shows the delete confirmation for that label.
    val labelPendingDelete = remember { mutableStateOf<ManualCountLabel?>(null) }

    // Export and share.
    val isExporting = remember { mutableStateOf(false) }
    // Set while the share image is written and sent. It dims the canvas and disables the share
    // button.
    val isPreparingShare = remember { mutableStateOf(false) }
    val showShareSheet = remember { mutableStateOf(false) }
    val showMaterialPicker = remember { mutableStateOf(false) }

    // Recomputed whenever a state it reads changes. The region filter applies only when the mode
    // isn't OFF and a box exists; in mask mode the uncommitted strokes are used so the result
    // previews live; hidden labels matter only in manual count. For example, 10 dots with 6 inside
    // the box and 1 of those masked gives 5.
    val visibleDotsForCount = remember {
        derivedStateOf {
            val masks = if (isMaskMode.value) tempMaskPaths.value else maskPaths.value
            val box = regionBox.value
            val inRegion = if (regionPreselectionMode.value != RegionPreselectionMode.OFF && box != null) {
                dots.value.filter { box.contains(it) }
            } else dots.value
            inRegion.filter { dot ->
                !(masks.isNotEmpty() && MaskPathHelper.isDotMasked(dot.x, dot.y, masks)) &&
                    !(isManualCount && dot.manualLabelId in hiddenManualLabelIds.value)
            }
        }
    }
    // In manual count the header shows every dot, hidden labels included, without region or mask
    // filtering. Otherwise VisibleCountCalculator gets the same region and mask inputs as
    // visibleDotsForCount.
    val visibleCount by remember {
        derivedStateOf {
            if (isManualCount) dots.value.size
            else VisibleCountCalculator.visibleCount(
                dots.value,
                regionPreselectionMode.value,
                regionBox.value,
                if (isMaskMode.value) tempMaskPaths.value else maskPaths.value,
            )
        }
    }

    // Entry: settings, cached edits and the first state of dots, style and region.
    LaunchedEffect(image) {
        // Without a result nothing is initialised and imageSize stays zero. The effect is keyed on
        // image only, because other result changes recreate the whole scope through key.
        if (result == null) return@LaunchedEffect
        // The region setting is reread each time the effect runs and is then also given to the
        // loaders.
        regionPreselectionMode.value = AppSettingsManager(context).getRegionPreselectionMode()
        // A missing image gives 0×0, which the later width checks treat as an unknown size.
        val w = image?.width?.toFloat() ?: 0f
        val h = image?.height?.toFloat() ?: 0f
        imageSize.value = Size(w, h)
        // This seeding runs once per scope: manualRecordId becomes non-empty below, so a rerun
        // caused by a new image keeps the current labels.
        if (isManualCount && manualRecordId.value.isEmpty()) {
            // A missing or empty saved label list falls back to one default label with the first
            // palette colour and order 0.
            val labels = result.localManualLabels?.takeIf { it.isNotEmpty() }
                ?: listOf(ManualCountLabel(UUID.randomUUID().toString(), "标签1", MANUAL_LABEL_COLORS[0], 0))
            manualLabels.value = labels
            // A saved active id is kept only if it still names one of the labels; otherwise the
            // first label becomes active.
            activeManualLabelId.value = result.localActiveManualLabelId?.takeIf { id -> labels.any { it.id == id } }
                ?: labels.first().id
            // A reopened record keeps its id; a fresh count gets a new random id.
            manualRecordId.value = result.localManualRecordId ?: UUID.randomUUID().toString()
            manualImageUri.value = result.localManualImageUri.orEmpty()
            // A timestamp that isn't a whole number, such as one with a decimal point, falls back
            // to the current time.
            manualCreatedAt.longValue = result.timestamp.toLongOrNull() ?: System.currentTimeMillis()
            // A saved marker radius overrides the uniform radius before the loaders run, and they
            // receive this style state.
            result.localManualMarkerRadius?.let { annotationStyle.value = annotationStyle.value.copy(uniformRadius = it) }
        }
        // The record id wins over countConvertId. With neither, there is nothing cached to load.
        val cacheKey = recordId ?: result.countConvertId
        if (cacheKey != null) {
            // The loader receives all target states and fills dots, style, masks and region from
            // what is cached under the key.
            loadCachedRecognitionState(
                context, cacheKey, recordId, result, w, h, markerRadiusScale, initialDisplayStyle,
                isDisplayStylePrepared, maskPaths, tempMaskPaths, initialMaskPaths, isDotsInitialized,
                originalDots, dots, isStyleInitialized, annotationStyle, hasUserOverriddenAnnotationShape,
                regionBox, initialRegionBox, regionPreselectionMode, isHistoryEntryCachePrepared,
            )
        } else {
            // Without a cache key there are no cached edits; manual count takes no global style.
            val globalStyle = if (isManualCount) null else AppSettingsManager(context).getGlobalDisplayStyle()
            // This call passes no cache: a null, the global style (or null for manual count), an
            // empty list and further nulls, so defaults are built from the result alone.
            initRecognitionResultState(
                null, globalStyle, emptyList(), result, null, markerRadiusScale, w, h, null, recordId,
                initialDisplayStyle, isDisplayStylePrepared, maskPaths, tempMaskPaths, initialMaskPaths,
                isDotsInitialized, originalDots, dots, isStyleInitialized, annotationStyle,
                hasUserOverriddenAnnotationShape, regionBox, initialRegionBox, regionPreselectionMode,
                isHistoryEntryCachePrepared,
            )
        }
    }

    // A region box fetched by the host replaces the current one, once per token.
    LaunchedEffect(pendingRegionBox?.token, imageSize.value) {
        // With no pending box, nothing is consumed.
        val pending = pendingRegionBox ?: return@LaunchedEffect
        val size = imageSize.value
        // The box waits for the image size. Because imageSize is a key, the effect runs again once
        // the entry effect sets it, and only then consumes the token.
        if (size.width <= 0f || size.height <= 0f) return@LaunchedEffect
        // The box is clamped to the image with the same constrained arguments the crop button
        // uses. If the pending value carries no box, the token is still consumed.
        pending.regionBox?.constrained(size.width, size.height, 80f, 0f)?.let {
            regionBox.value = it
            // The initial box moves too, so an applied host box does not count as a user change in
            // the post-gesture check.
            initialRegionBox.value = it
        }
        // The host is told in every case that reaches here, so it can drop the request and the
        // same token is not applied again.
        onPendingRegionBoxConsumed()
    }

    // The effect is keyed on the flag. Setting it true starts one animation, and clearing it at
    // the end lets the next request start another.
    LaunchedEffect(isViewportAnimating.value) {
        if (!isViewportAnimating.value) return@LaunchedEffect
        // Start values are read once, so the interpolation is fixed even while zoom and offset
        // change underneath it.
        val fromZoom = zoom.value
        val fromOffset = offset.value
        val toZoom = targetZoomForAnimation.value ?: fromZoom
        val toOffset = targetOffsetForAnimation.value ?: fromOffset
        // The default animation spec drives t from 0 to 1, and both values move linearly; zooming
        // from 1 to 3 gives 2 at t = 0.5.
        animate(0f, 1f) { t, _ ->
            zoom.value = fromZoom + (toZoom - fromZoom) * t
            offset.value = fromOffset + (toOffset - fromOffset) * t
        }
        // This line is reached only after the animation finishes.
        isViewportAnimating.value = false
    }

    LaunchedEffect(showSaveErrorSnackbar.value) {
        // The hide helper runs in this effect, so toggling the flag off early cancels the pending
        // hide.
        if (showSaveErrorSnackbar.value) hideSaveErrorSnackbarAfterDelay(showSaveErrorSnackbar)
    }
    LaunchedEffect(showSaveSuccessSnackbar.value) {
        if (showSaveSuccessSnackbar.value) hideSaveSuccessSnackbarAfterDelay(showSaveSuccessSnackbar)
    }

    // This keeps the remembered lambda below calling the host's latest callback, even though the
    // lambda itself is created once.
    val latestOnDotsChanged by rememberUpdatedState(onDotsChanged)
    // The single edit sink for gestures, undo and label deletion. It marks the dirty flag of the
    // current mode, then reports the full list to the host.
    val onDotsEdited: (List<Dot>) -> Unit = remember {
        { list ->
            if (isManualCount) manualDirty.value = true else hasUnsavedChanges.value = true
            latestOnDotsChanged?.invoke(list)
        }
    }
    // The gesture handler edits this box, which is the crop box in crop mode and the region box
    // otherwise.
    val activeBox = remember { derivedStateOf { if (isCropMode.value) cropBox.value else regionBox.value } }

    // Closes the innermost open thing first. Mask mode drops uncommitted strokes and the style
    // panel reverts. Only then do unsaved edits raise the matching prompt, and with nothing
    // pending the screen is dismissed.
    fun leave() {
        when {
            isCropMode.value -> { isCropMode.value = false; cropBox.value = null }
            isMaskMode.value -> { tempMaskPaths.value = maskPaths.value; isMaskMode.value = false }
            showStyleConfig.value -> { annotationStyle.value = styleBeforeEdit.value; showStyleConfig.value = false }
            isManualCount && manualDirty.value -> showManualLeave.value = true
            !isManualCount && (hasUnsavedChanges.value || hasStyleEdits.value) -> showExitConfirmation.value = true
            else -> onDismiss()
        }
    }
    // Always enabled, so system back goes through the same chain as the back icon.
    BackHandler { leave() }

    // Manual-count output omits hidden, masked and out-of-region dots. Non-manual output keeps
    // every dot, with the committed masks drawn separately.
    fun annotatedDots(): List<Dot> = if (isManualCount) visibleDotsForCount.value else dots.value
    // Export and share use committed masks only, so strokes still under edit in mask mode are left
    // out.
    fun committedMasks(): List<MaskPath> = maskPaths.value

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF2F2F7))) {
        // Top bar: back, title and count, undo (manual count), export and share.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Goes through leave(), so back never skips a prompt or a mode.
            IconButton(onClick = { leave() }, content = RecognitionResultStaticContent.backIcon)
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back from the host's name to the category name, then to a fixed
                // title.
                Text(materialName ?: category?.name ?: "识别结果", fontSize = 13.sp, color = Color(0xFF626A75))
                // The count is visibleCount, whose manual-count rule differs from the canvas
                // filter; the test tag lets UI tests read it.
                Text(
                    "共 $visibleCount $unit",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF16181B),
                    modifier = Modifier.testTag("result_count"),
                )
            }
            // Undo exists only in manual count, where every label and mark change pushes a
            // snapshot.
            if (isManualCount) {
                // Undo is disabled on an empty stack, so restoreManualUndo is never called with
                // nothing to pop.
                val canUndo = manualUndoStack.value.isNotEmpty()
                IconButton(
                    onClick = {
                        restoreManualUndo(onDotsEdited, manualUndoStack, hiddenManualLabelIds, dots, manualLabels, activeManualLabelId)
                    },
                    enabled = canUndo,
                    content = { UndoIconContent(canUndo)() },
                )
            }
            // Export sets the busy flag before the async save. The callback clears it and raises
            // either snackbar, and the button stays disabled in between so a second export cannot
            // overlap.
            IconButton(
                onClick = {
                    val bmp = image ?: return@IconButton
                    isExporting.value = true
                    saveImageToGallery(
                        context, bmp, annotatedDots(), annotationStyle.value, committedMasks(), scope,
                        if (isManualCount) manualLabels.value else emptyList(),
                    ) { success, message ->
                        isExporting.value = false
                        // Success shows the fixed saved message.
                        if (success) {
                            showSaveSuccessSnackbar.value = true
                        } else {
                            // The helper's message is shown; a null message falls back to the
                            // fixed failure text.
                            saveErrorMessage.value = message
                            showSaveErrorSnackbar.value = true
                        }
                    }
                },
                enabled = !isExporting.value && image != null,
                content = { ExportImageIconContent(isExporting.value)() },
            )
            // Opens the share sheet; the preparing flag keeps it closed until the last share has
            // been sent.
            IconButton(
                onClick = { showShareSheet.value = true },
                enabled = !isPreparingShare.value && image != null,
                content = RecognitionResultStaticContent.shareIcon,
            )
        }

        if (isManualCount) {
            // Selecting a label also unhides it, so the active label is always visible. Toggle
            // flips membership in the hidden set. Add starts a draft with the first palette colour
            // not yet used (compared case-insensitively) and a name numbered after the current
            // label count.
            ManualLabelBar(
                labels = manualLabels.value,
                dots = dots.value,
                activeLabelId = activeManualLabelId.value,
                hiddenLabelIds = hiddenManualLabelIds.value,
                onSelect = { id ->
                    activeManualLabelId.value = id
                    hiddenManualLabelIds.value = hiddenManualLabelIds.value - id
                },
                onToggleVisibility = { label ->
                    val hidden = hiddenManualLabelIds.value
                    hiddenManualLabelIds.value = if (label.id in hidden) hidden - label.id else hidden + label.id
                },
                onEdit = { label -> labelEditor.value = ManualLabelDraft(label.id, label.name, label.color, null) },
                onDelete = { label -> labelPendingDelete.value = label },
                onAdd = {
                    val used = manualLabels.value.map { it.color.uppercase() }
                    val color = MANUAL_LABEL_COLORS.first { it.uppercase() !in used }
                    labelEditor.value = ManualLabelDraft(null, "标签${manualLabels.value.size + 1}", color, null)
                },
            )
        }

        // The image with its markers; gestures edit dots, drag boxes, zoom and pan, or draw masks.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .background(Color.Black)
                .onSizeChanged { canvasSize.value = it.toSize() }
                .testTag("result_canvas")
                .pointerInput(isMaskMode.value, isManualCount) {
                    // The keys restart gesture detection when mask mode flips, swapping stroke
                    // drawing for the normal handler.
                    if (isMaskMode.value) {
                        // Mask strokes are recorded in image coordinates. Points that
                        // screenToImageCoord maps to null are dropped, so a stroke starting
                        // off-image begins empty.
                        detectDragGestures(
                            onDragStart = { pos ->
                                currentStroke.value = listOfNotNull(
                                    screenToImageCoord(pos, zoom.value, offset.value, canvasSize.value, imageSize.value, isManualCount)
                                        ?.let { MaskPoint(it.x, it.y) }
                                )
                            },
                            onDrag = { change, _ ->
                                screenToImageCoord(change.position, zoom.value, offset.value, canvasSize.value, imageSize.value, isManualCount)
                                    ?.let { currentStroke.value = currentStroke.value + MaskPoint(it.x, it.y) }
                                change.consume()
                            },
                            onDragEnd = {
                                val points = currentStroke.value
                                if (points.isNotEmpty()) {
                                    // A finished stroke is only added to the working copy;
                                    // maskPaths changes only on confirm.
                                    tempMaskPaths.value = tempMaskPaths.value +
                                        MaskPath(type = maskType.value, points = points, brushSize = brushSize.value)
                                    // A new stroke clears the redo stack, because redone paths
                                    // would no longer follow the current last stroke.
                                    maskRedoStack.value = emptyList()
                                }
                                currentStroke.value = emptyList()
                            },
                            onDragCancel = { currentStroke.value = emptyList() },
                        )
                    } else {
                        // Each gesture gets a fresh pass through handleRecognitionGestures, which
                        // uses the shared states for taps, box drags, zoom and pan. hasValidSizes
                        // is false before layout or image load. The same hidden-label state is
                        // passed under two names. The check after it only ever sets
                        // hasUnsavedChanges; it never clears it.
                        awaitEachGesture {
                            handleRecognitionGestures(
                                currentZoom = zoom,
                                currentOffset = offset,
                                density = density,
                                minZoom = 1f,
                                maxZoom = 6f,
                                hasValidSizes = canvasSize.value.width > 0f && imageSize.value.width > 0f,
                                isManualCount = isManualCount,
                                currentRegionBox = activeBox,
                                currentViewportAnimating = isViewportAnimating,
                                onDotsChanged = onDotsEdited,
                                isBoxDragging = isBoxDragging,
                                regionBoxDragArea = regionBoxDragArea,
                                regionBoxAtDragStart = regionBoxAtDragStart,
                                regionBoxTotalTranslation = regionBoxTotalTranslation,
                                canvasSize = canvasSize,
                                imageSize = imageSize,
                                offsetState = offset,
                                zoomState = zoom,
                                isCropMode = isCropMode,
                                regionPreselectionMode = regionPreselectionMode,
                                cropBox = cropBox,
                                regionBox = regionBox,
                                lastManualTapPosition = lastManualTapPosition,
                                lastManualTapUptime = lastManualTapUptime,
                                manualUndoStack = manualUndoStack,
                                lastManualTapUndoDepth = lastManualTapUndoDepth,
                                hiddenManualLabelIds = hiddenManualLabelIds,
                                dots = dots,
                                manualLabels = manualLabels,
                                activeManualLabelId = activeManualLabelId,
                                isViewportAnimating = isViewportAnimating,
                                targetZoomForAnimation = targetZoomForAnimation,
                                targetOffsetForAnimation = targetOffsetForAnimation,
                                annotationStyle = annotationStyle,
                                currentHiddenManualLabelIds = hiddenManualLabelIds,
                                lastDeletedBoxSize = lastDeletedBoxSize,
                            )
                            // A box drag that ended changed the region: the count follows it.
                            if (!isCropMode.value && regionBox.value != initialRegionBox.value) hasUnsavedChanges.value = true
                        }
                    }
                },
        ) {
            // Manual count draws the fully filtered dots. Otherwise only the region filter
            // applies, and masked dots are drawn under their masks. The region box outline appears
            // only in SHOW_AND_COUNT outside crop and manual count, so in other non-OFF modes the
            // box filters without being drawn.
            ResultCanvas(
                image = image,
                dots = if (isManualCount) visibleDotsForCount.value
                else if (regionPreselectionMode.value != RegionPreselectionMode.OFF && regionBox.value != null) {
                    dots.value.filter { regionBox.value!!.contains(it) }
                } else dots.value,
                style = annotationStyle.value,
                masks = (if (isMaskMode.value) tempMaskPaths.value else maskPaths.value) +
                    listOfNotNull(currentStroke.value.takeIf { it.isNotEmpty() }?.let {
                        // The in-progress stroke is appended as a preview path under a fixed id
                        // and is never stored.
                        MaskPath(id = "stroke", type = maskType.value, points = it, brushSize = brushSize.value)
                    }),
                labels = if (isManualCount) manualLabels.value else emptyList(),
                regionBox = regionBox.value.takeIf {
                    !isCropMode.value && !isManualCount && regionPreselectionMode.value == RegionPreselectionMode.SHOW_AND_COUNT
                },
                cropBox = cropBox.value.takeIf { isCropMode.value },
                zoom = zoom.value,
                offset = offset.value,
                imageSize = imageSize.value,
            )
            // The overlay covers the canvas during loading, re-recognition, crop or share
            // preparation.
            if (isLoading || isReRecognizing || isCropping.value || isPreparingShare.value) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color(0x66000000)),
                    contentAlignment = Alignment.Center,
                    content = { RecognitionResultStaticContent.loadingIndicator() },
                )
            }
            // Error text takes priority when both flags are set.
            if (showSaveErrorSnackbar.value || showSaveSuccessSnackbar.value) {
                Text(
                    text = if (showSaveErrorSnackbar.value) saveErrorMessage.value ?: "保存失败" else "已保存到相册",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .background(Color(0xE6202328), RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }

        // Bottom: the panel of the current mode, or the tools.
        when {
            // Undo moves the last working stroke onto the redo stack, redo moves it back, and
            // reset clears both. Cancel discards the working copy. Confirm marks a change only if
            // the paths differ, then commits them.
            isMaskMode.value -> MaskConfigView(
                maskType = maskType.value,
                onMaskTypeChange = { maskType.value = it },
                brushSize = brushSize.value,
                onBrushSizeChange = { brushSize.value = it },
                canUndo = tempMaskPaths.value.isNotEmpty(),
                canRedo = maskRedoStack.value.isNotEmpty(),
                onUndo = {
                    tempMaskPaths.value.lastOrNull()?.let { last ->
                        tempMaskPaths.value = tempMaskPaths.value.dropLast(1)
                        // The undone path goes on top of the redo stack, so redo restores strokes
                        // in reverse order of undo.
                        maskRedoStack.value = maskRedoStack.value + last
                    }
                },
                onRedo = {
                    maskRedoStack.value.lastOrNull()?.let { last ->
                        maskRedoStack.value = maskRedoStack.value.dropLast(1)
                        // A redone path goes back at the end, where undo took it from.
                        tempMaskPaths.value = tempMaskPaths.value + last
                    }
                },
                onReset = { tempMaskPaths.value = emptyList(); maskRedoStack.value = emptyList() },
                onCancel = { tempMaskPaths.value = maskPaths.value; isMaskMode.value = false; showMaskConfig.value = false },
                onConfirm = {
                    if (tempMaskPaths.value != maskPaths.value) hasUnsavedChanges.value = true
                    maskPaths.value = tempMaskPaths.value
                    isMaskMode.value = false
                    showMaskConfig.value = false
                    val styleToSave = annotationStyle.value.toDisplayStyle(true)
                    scope.launch {
                        // The save is launched right after the commit, so tempMaskPaths already
                        // equals maskPaths when the task reads it.
                        SaveRecognitionResultTask(
                            context, recordId, result, styleToSave, tempMaskPaths, regionPreselectionMode, regionBox, hasStyleEdits,
                        ).invoke()
                    }
                },
            )
            showStyleConfig.value -> {
                // The lower end is always 2, because min(minR, 4) / 2 is at most 2 before it is
                // raised to 2. The upper end is twice the largest radius but at least 60; for
                // example, maxR 40 gives 80.
                val (minR, maxR) = radiusRangeFor(dots.value, markerRadiusScale)
                // A shape change flags the user's override. Each change applies live and can still
                // be reverted through styleBeforeEdit.
                AnnotationStyleConfigView(
                    style = annotationStyle.value,
                    onStyleChange = { style ->
                        if (style.shape != annotationStyle.value.shape) hasUserOverriddenAnnotationShape.value = true
                        annotationStyle.value = style
                    },
                    radiusRange = (minOf(minR, 4f) / 2f).coerceAtLeast(2f)..maxOf(maxR * 2f, 60f),
                    saveAsDefault = saveStyleAsDefault.value,
                    onSaveAsDefaultChange = { saveStyleAsDefault.value = it },
                    onCancel = { annotationStyle.value = styleBeforeEdit.value; showStyleConfig.value = false },
                    onConfirm = {
                        showStyleConfig.value = false
                        if (annotationStyle.value != styleBeforeEdit.value) {
                            // Confirming an unchanged style marks nothing. A real change goes to
                            // manualDirty or hasStyleEdits according to the mode.
                            if (isManualCount) manualDirty.value = true else hasStyleEdits.value = true
                        }
                        if (saveStyleAsDefault.value) {
                            // The style is captured before the launch, so the saved default is the
                            // confirmed one.
                            val style = annotationStyle.value
                            scope.launch { saveGlobalDisplayStyle(context, style) }
                        }
                    },
                )
            }
            // The crop panel replaces the tools while crop mode is on.
            isCropMode.value -> Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cancel leaves crop mode without touching the region box or dots.
                OutlinedButton(
                    onClick = { isCropMode.value = false; cropBox.value = null },
                    modifier = Modifier.weight(1f),
                    content = RecognitionResultStaticContent.cancelCropButtonContent,
                )
                // All inputs are copied to locals and checked before launching. isCropping both
                // disables the button and blocks a second launch.
                Button(
                    onClick = {
                        val box = cropBox.value
                        val bmp = image
                        val cat = category
                        val onCrop = onCropRecognized
                        if (box != null && bmp != null && cat != null && onCrop != null && !isCropping.value) {
                            scope.launch {
                                // The crop helper receives every state it resets after recognising
                                // the crop, including viewport, masks, region and mode flags.
                                cropAndRecognize(
                                    box, bmp, userManager, recognitionRepository, recordId, result, cat, isCropping, context,
                                    annotationStyle, onCrop, dots, originalDots, maskPaths, tempMaskPaths, regionBox,
                                    initialRegionBox, regionPreselectionMode, cropBox, isCropMode, isMaskMode, showMaskConfig,
                                    zoom, offset, saveErrorMessage, showSaveErrorSnackbar,
                                )
                            }
                        }
                    },
                    enabled = !isCropping.value,
                    modifier = Modifier.weight(1f),
                    content = RecognitionResultStaticContent.confirmCropButtonContent,
                )
            }
            else -> Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Manual count offers local history where other modes offer masks.
                if (isManualCount) {
                    TextButton(
                        onClick = { showManualHistory.value = true },
                        content = RecognitionResultStaticContent.localRecordsButtonContent,
                    )
                } else {
                    // Entering mask mode starts from the committed masks with an empty redo stack.
                    TextButton(
                        onClick = {
                            tempMaskPaths.value = maskPaths.value
                            maskRedoStack.value = emptyList()
                            isMaskMode.value = true
                            showMaskConfig.value = true
                        },
                        enabled = image != null,
                        content = RecognitionResultStaticContent.maskButtonContent,
                    )
                }
                // The style snapshot is taken on each open, and "save as default" starts unticked
                // every time.
                TextButton(
                    onClick = {
                        styleBeforeEdit.value = annotationStyle.value
                        saveStyleAsDefault.value = false
                        showStyleConfig.value = true
                    },
                    content = RecognitionResultStaticContent.styleButtonContent,
                )
                // Crop is offered only when the host can take the result and a category is known.
                if (!isManualCount && onCropRecognized != null && category != null) {
                    TextButton(
                        onClick = {
                            val size = imageSize.value
                            if (size.width > 0f) {
                                // Without a region box, the crop box starts covering the middle
                                // 80% of the image; for a 1000×800 image that is x 100, y 80,
                                // 800×640. It is then clamped the same way as a host box.
                                cropBox.value = (regionBox.value ?: RegionBox(size.width * 0.1f, size.height * 0.1f, size.width * 0.8f, size.height * 0.8f))
                                    .constrained(size.width, size.height, 80f, 0f)
                                // The viewport is reset so the whole image and crop box are
                                // visible at the fitted scale.
                                zoom.value = 1f
                                offset.value = Offset.Zero
                                isCropMode.value = true
                            }
                        },
                        enabled = image != null,
                        content = RecognitionResultStaticContent.cropButtonContent,
                    )
                }
                // Only offered when the host handles re-recognition, and disabled while one is
                // running.
                if (!isManualCount && onReRecognize != null) {
                    TextButton(
                        onClick = { showMaterialPicker.value = true },
                        enabled = !isReRecognizing,
                        content = RecognitionResultStaticContent.changeMaterialButtonContent,
                    )
                }
            }
        }
    }

    // The exit prompt builder gets every state it may save or reset and returns content that is
    // invoked here; its arguments are positional.
    if (showExitConfirmation.value) {
        Dialog(onDismissRequest = { showExitConfirmation.value = false }) {
            RecognitionResultExitConfirmation(
                onDismiss, scope, context, recordId, result, sourceImageUrl, userManager, recognitionRepository,
                image, isManualCount, visibleDotsForCount, manualLabels, showExitConfirmation, annotationStyle,
                isMaskMode, tempMaskPaths, maskPaths, regionPreselectionMode, regionBox, dots, initialRegionBox,
                hasUnsavedChanges, hasStyleEdits, saveErrorMessage, showSaveErrorSnackbar,
            ).invoke()
        }
    }

    // Discard leaves without saving. Save writes the local record, then leaves.
    if (showManualLeave.value) {
        AlertDialog(
            onDismissRequest = { showManualLeave.value = false },
            title = { Text("离开确认") },
            text = { Text("是否保存本次手动计数到本机记录？") },
            dismissButton = {
                TextButton(
                    onClick = { showManualLeave.value = false; onDismiss() },
                    content = RecognitionResultStaticContent.discardLabel,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showManualLeave.value = false
                        val bmp = image
                        scope.launch {
                            // Without a bitmap nothing is saved, but the screen is still
                            // dismissed.
                            if (bmp != null) {
                                // The store write runs on the IO dispatcher, and dismissal waits
                                // for it.
                                withContext(Dispatchers.IO) {
                                    // The record is built from the current ids, labels, dots,
                                    // active label, creation time and marker style.
                                    saveManualRecord(
                                        manualCountStore, bmp, manualImageUri, manualRecordId, manualLabels, dots,
                                        activeManualLabelId, manualCreatedAt, annotationStyle,
                                    )
                                }
                            }
                            // Called after the save finishes, or right away when there is no
                            // bitmap.
                            onDismiss()
                        }
                    },
                    content = RecognitionResultStaticContent.saveLabel,
                )
            },
        )
    }

    // Each edit copies the draft and clears its error. Delete is offered only for an existing
    // label when more than one remains, and it goes through the delete confirmation rather than
    // deleting directly.
    labelEditor.value?.let { draft ->
        Dialog(onDismissRequest = { labelEditor.value = null }) {
            Box(Modifier.background(Color.White, RoundedCornerShape(18.dp))) {
                ManualLabelEditorContent(
                    isEditing = draft.id != null,
                    name = draft.name,
                    onNameChange = { labelEditor.value = draft.copy(name = it, error = null) },
                    error = draft.error,
                    canDelete = draft.id != null && manualLabels.value.size > 1,
                    onDelete = {
                        labelEditor.value = null
                        labelPendingDelete.value = manualLabels.value.firstOrNull { it.id == draft.id }
                    },
                    labels = manualLabels.value,
                    selectedColor = draft.color,
                    onColorChange = { labelEditor.value = draft.copy(color = it, error = null) },
                    editingId = draft.id.orEmpty(),
                    onDismiss = { labelEditor.value = null },
                    onConfirm = {
                        val error = manualLabelProblem(manualLabels.value, draft)
                        if (error != null) {
                            // A problem keeps the dialog open with the message on the draft.
                            labelEditor.value = draft.copy(error = error)
                        } else {
                            // The snapshot is taken before the change, so one undo restores the
                            // previous labels.
                            captureManualUndo(true, dots, manualLabels, activeManualLabelId, manualUndoStack)
                            // The draft's trimmed name and colour go into the list. A new label is
                            // appended with the next order.
                            manualLabels.value = applyLabelDraft(manualLabels.value, draft)
                            // A newly added label becomes active. It is the last element because
                            // applyLabelDraft appends.
                            if (draft.id == null) activeManualLabelId.value = manualLabels.value.last().id
                            // Label changes mark the manual count dirty without calling the host.
                            manualDirty.value = true
                            labelEditor.value = null
                        }
                    },
                )
            }
        }
    }

    // The prompt shows how many marks the label carries, since they are deleted with it.
    labelPendingDelete.value?.let { label ->
        AlertDialog(
            onDismissRequest = { labelPendingDelete.value = null },
            text = { Text("删除标签“${label.name}”及其 ${dots.value.count { it.manualLabelId == label.id }} 个标记？") },
            dismissButton = {
                TextButton(onClick = { labelPendingDelete.value = null }, content = RecognitionResultStaticContent.cancelLabel)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        labelPendingDelete.value = null
                        if (manualLabels.value.size > 1) {
                            // The snapshot is taken before the label and its dots go, so undo
                            // brings both back.
                            captureManualUndo(true, dots, manualLabels, activeManualLabelId, manualUndoStack)
                            manualLabels.value = manualLabels.value.filter { it.id != label.id }
                            // The id is dropped from the hidden set so no stale id lingers.
                            hiddenManualLabelIds.value = hiddenManualLabelIds.value - label.id
                            // A deleted active label hands over to the first label in list order,
                            // not in display order.
                            if (activeManualLabelId.value == label.id) activeManualLabelId.value = manualLabels.value.first().id
                            // ManualCountRules removes the label's dots. The result becomes the
                            // dot list and is reported through onDotsEdited, which also marks
                            // manualDirty.
                            val remaining = ManualCountRules.removeLabelDots(dots.value, label.id)
                            dots.value = remaining
                            onDotsEdited(remaining)
                        }
                    },
                    content = RecognitionResultStaticContent.deleteLabelAndMarksButtonContent,
                )
            },
        )
    }

    if (showManualHistory.value) {
        ManualHistoryDialog(
            store = manualCountStore,
            onClose = { showManualHistory.value = false },
            onOpen = { record ->
                scope.launch(Dispatchers.IO) {
                    /**
                     * Opening runs on the IO dispatcher, with the host callback and the dialog
                     * flag passed in for the helper to use.
                     */
                    openManualRecord(manualCountStore, record, context, onOpenManualRecord, showManualHistory)
                }
            },
            onDelete = { record -> scope.launch { deleteManualRecord(manualCountStore, record) } },
        )
    }

    if (showShareSheet.value) {
        ModalBottomSheet(onDismissRequest = { showShareSheet.value = false }) {
            // The sheet closes first. With no image, or no Activity in the context chain, share
            // just stops there.
            fun share(toMoments: Boolean) {
                showShareSheet.value = false
                val bmp = image ?: return
                val activity = context.findActivity() ?: return
                // The flag dims the canvas and blocks a second share until a reset.
                isPreparingShare.value = true
                // Dots, style, masks and labels are captured before the coroutine, so edits made
                // during the write don't change the shared image.
                val shareDots = annotatedDots()
                val style = annotationStyle.value
                val masks = committedMasks()
                val labels = if (isManualCount) manualLabels.value else emptyList()
                scope.launch {
                    // The annotated image is rendered to a file off the main thread.
                    val file = withContext(Dispatchers.IO) { writeShareImageFile(context, bmp, shareDots, style, masks, labels) }
                    // Moments sharing clears the flag through these callbacks.
                    shareCurrentResultImageTask(
                        file, activity, toMoments, context,
                        onShareSuccess = { resetPreparingShare(isPreparingShare) },
                        onShareIncomplete = { resetPreparingShare(isPreparingShare) },
                    )
                    // Sharing to a friend reports nothing back, so the wait ends once WeChat is asked.
                    if (!toMoments) resetPreparingShare(isPreparingShare)
                }
            }
            // Copy link puts the app's share URL on the clipboard and confirms with a toast.
            ShareActionSheetContent(
                onDismiss = { showShareSheet.value = false },
                onShareToWeChat = { share(false) },
                onShareToMoments = { share(true) },
                onCopyLink = {
                    showShareSheet.value = false
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("link", UmengShareHelper.appShareUrl()))
                    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                },
            )
        }
    }

    // The picker is opened only from a button shown when onReRecognize is set; the call is
    // null-safe anyway.
    if (showMaterialPicker.value) {
        MaterialPickerDialog(
            currentId = result?.materialType,
            onPick = { picked ->
                showMaterialPicker.value = false
                onReRecognize?.invoke(picked)
            },
            onDismiss = { showMaterialPicker.value = false },
        )
    }
}

/** A label being added (id null) or edited in the label editor. */
internal data class ManualLabelDraft(val id: String?, val name: String, val color: String, val error: String?)

/** Why a label draft can't be saved: too many labels, or ManualCountRules' name and colour rules. */
internal fun manualLabelProblem(labels: List<ManualCountLabel>, draft: ManualLabelDraft): String? {
    /**
     * The count limit applies only to new labels, so editing still works at the maximum.
     */
    if (draft.id == null && labels.size >= ManualCountRules.MAX_LABELS) return "最多 ${ManualCountRules.MAX_LABELS} 个标签"
    /**
     * Name and colour rules come from ManualCountRules, which receives the draft's id so it can
     * tell an edit from an add.
     */
    return ManualCountRules.validateLabel(labels, draft.id, draft.name, draft.color)
}

/**
 * The name is trimmed before it is stored.
 */
private fun applyLabelDraft(labels: List<ManualCountLabel>, draft: ManualLabelDraft): List<ManualCountLabel> {
    val name = draft.name.trim()
    return if (draft.id == null) {
        // A new label's order is one more than the highest order: orders 0, 1, 4 give 5, and an
        // empty list gives 0.
        labels + ManualCountLabel(UUID.randomUUID().toString(), name, draft.color, (labels.maxOfOrNull { it.order } ?: -1) + 1)
    } else {
        // Editing keeps the label's id and order and replaces only name and colour.
        labels.map { if (it.id == draft.id) it.copy(name = name, color = draft.color) else it }
    }
}

/**
 * Walks the chain of ContextWrapper base contexts until an Activity is found. Any other kind of
 * context ends the walk with null.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** The image, masks, markers and boxes, all through the screen's one image-to-screen mapping. */
@Composable
private fun ResultCanvas(
    image: Bitmap?,
    dots: List<Dot>,
    style: AnnotationStyle,
    masks: List<MaskPath>,
    labels: List<ManualCountLabel>,
    regionBox: RegionBox?,
    cropBox: RegionBox?,
    zoom: Float,
    offset: Offset,
    imageSize: Size,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Nothing is drawn without an image or a known image size.
        if (image == null || imageSize.width <= 0f) return@Canvas
        // The fitted scale and origin come from the same helpers the coordinate mappings use, so
        // drawing and touch agree.
        val base = imageBaseScale(size, imageSize, false)
        val origin = fittedImageOrigin(size, imageSize, false)
        drawIntoCanvas { canvas ->
            val native = canvas.nativeCanvas
            val saved = native.save()
            // Image pixel (x, y) lands at origin × zoom + offset + (x, y) × base × zoom. With
            // origin (0, 100), base 0.5, zoom 2 and offset (−50, 0), pixel (100, 100) lands at
            // (50, 300).
            native.translate(origin.x * zoom + offset.x, origin.y * zoom + offset.y)
            native.scale(base * zoom, base * zoom)
            native.drawBitmap(image, 0f, 0f, null)
            // Annotations are drawn in image coordinates on the transformed canvas and also
            // receive the combined scale.
            drawResultAnnotations(native, dots, style, masks, labels, base * zoom)
            // Restoring the canvas keeps the transform from affecting the box drawing below.
            native.restoreToCount(saved)
        }
        // Boxes are mapped through imageToScreenCoord with the same flag as the fit helpers. Their
        // size is scaled by base × zoom, so they line up with the bitmap.
        fun boxRect(box: RegionBox): Pair<Offset, Size> {
            val tl = imageToScreenCoord(Offset(box.x, box.y), zoom, offset, size, imageSize, false)
            return tl to Size(box.width * base * zoom, box.height * base * zoom)
        }
        regionBox?.let { box ->
            val (tl, s) = boxRect(box)
            // The region outline is 2dp wide at any zoom.
            drawRect(Color(0xFF00C7FF), tl, s, style = Stroke(width = 2.dp.toPx()))
        }
        cropBox?.let { box ->
            val (tl, s) = boxRect(box)
            // Four rects dim the area above, below, left and right of the crop box. The side rects
            // span only the box height, so no area is dimmed twice.
            drawRect(Color(0x88000000), Offset.Zero, Size(size.width, tl.y))
            drawRect(Color(0x88000000), Offset(0f, tl.y + s.height), Size(size.width, size.height - tl.y - s.height))
            drawRect(Color(0x88000000), Offset(0f, tl.y), Size(tl.x, s.height))
            drawRect(Color(0x88000000), Offset(tl.x + s.width, tl.y), Size(size.width - tl.x - s.width, s.height))
            // The white outline marks the crop box edge.
            drawRect(Color.White, tl, s, style = Stroke(width = 2.dp.toPx()))
        }
    }
}

/** The manual-count labels: select, per-label count, menu (hide, edit, delete), and add. */
@Composable
private fun ManualLabelBar(
    labels: List<ManualCountLabel>,
    dots: List<Dot>,
    activeLabelId: String,
    hiddenLabelIds: Set<String>,
    onSelect: (String) -> Unit,
    onToggleVisibility: (ManualCountLabel) -> Unit,
    onEdit: (ManualCountLabel) -> Unit,
    onDelete: (ManualCountLabel) -> Unit,
    onAdd: () -> Unit,
) {
    // Counts per label id; a label with no entry shows 0.
    val counts = ManualCountRules.counts(labels, dots)
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sorted for display by ManualCountLabelComparator. The id key keeps each item's menu
        // state with its label when the order changes.
        items(labels.sortedWith(ManualCountLabelComparator()), key = { it.id }) { label ->
            val menuExpanded = remember { mutableStateOf(false) }
            val active = label.id == activeLabelId
            val isHidden = label.id in hiddenLabelIds
            Row(
                modifier = Modifier
                    .height(41.dp)
                    .border(if (active) 2.dp else 1.dp, if (active) label.color.toComposeColor() else Color(0xFFBFC3C9), RoundedCornerShape(11.dp))
                    .clickable(onClick = ManualLabelSelectAction(onSelect, label))
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A hidden label's swatch fades to 30% opacity.
                Spacer(Modifier.size(10.dp).background(label.color.toComposeColor().copy(alpha = if (isHidden) 0.3f else 1f), CircleShape))
                Spacer(Modifier.width(6.dp))
                Text("${label.name} ${counts[label.id] ?: 0}", fontSize = 13.sp, color = Color(0xFF26292E))
                Box {
                    IconButton(onClick = { menuExpanded.value = true }, modifier = Modifier.size(30.dp), content = { ManualLabelMenuIconContent(label)() })
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        // The active label can't be hidden, but a hidden one can always be shown
                        // again.
                        ManualLabelMenuContent(
                            isHidden = isHidden,
                            canToggleVisibility = isHidden || !active,
                            menuExpanded = menuExpanded,
                            onToggleVisibility = onToggleVisibility,
                            label = label,
                            onEdit = onEdit,
                            onDelete = onDelete,
                        ).invoke(this)
                    }
                }
            }
        }
        // The add chip disappears at the label limit, matching the check in manualLabelProblem.
        if (labels.size < ManualCountRules.MAX_LABELS) {
            item { AddTagItem(onAdd) }
        }
    }
}

/** The local manual-count history: open or delete a record. */
@Composable
private fun ManualHistoryDialog(
    store: ManualCountStore,
    onClose: () -> Unit,
    onOpen: (ManualCountHistoryRecord) -> Unit,
    onDelete: (ManualCountHistoryRecord) -> Unit,
) {
    // The records flow is taken once per store.
    val records = remember(store) { store.records }
    // Collects the store's records into a state. The list is empty until the first emission, so
    // the empty message can flash briefly.
    val items = produceState<List<ManualCountHistoryRecord>>(emptyList(), records) {
        records.collect { value = it }
    }.value
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.background(Color(0xFFF6F7F9), RoundedCornerShape(18.dp)).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("本机记录", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onClose, content = RecognitionResultStaticContent.closeLocalRecordsIcon)
            }
            if (items.isEmpty()) {
                Text("暂无本机记录", color = Color(0xFF9AA0A8), modifier = Modifier.padding(24.dp))
            }
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The item content is built once for the current list and called per index.
                val content = ManualHistoryItemContent(items, onOpen, onDelete)
                // Items are keyed by record id, so deletions don't shift the state of other rows.
                items(items.size, key = { items[it].id }) { index -> content(this, index) }
            }
        }
    }
}

/** Materials to count the same image again with: every category but manual count and the current one. */
@Composable
private fun MaterialPickerDialog(currentId: String?, onPick: (MaterialCategory) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Categories load once when the dialog opens. Manual count and the current material are left
    // out, and the list stays empty until loading finishes.
    val categories = produceState<List<MaterialCategory>>(emptyList()) {
        value = MaterialCategoryRepository(context).loadCategories().filter { !it.isManualCount() && it.id != currentId }
    }.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择材料重新识别") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Tapping a material hands it to onPick, which closes the dialog and starts
                // re-recognition.
                items(categories, key = { it.id }) { cat ->
                    Text(
                        cat.name,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(cat) }.padding(vertical = 10.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = RecognitionResultStaticContent.cancelLabel) },
    )
}
