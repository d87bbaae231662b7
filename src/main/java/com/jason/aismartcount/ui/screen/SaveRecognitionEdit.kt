/*
 * Saves an edited recognition in one pass: the record is written to the local cache, the
 * edit-tracking Compose states are reset on the Main dispatcher, a dot count is computed and sent
 * to the repository, and the annotated image is exported. This happens only when both a record id
 * and a result exist. When either is missing, nothing is saved but the screen is still dismissed.
 * A failure in the cache write, count or update skips dismissal and sets the error snackbar state.
 * Gallery export failures are caught on their own, so they never block dismissal.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.utils.MaskPathHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist edits to the cache, refresh the remote count, optionally write the
 * annotated image to the gallery, and close. Any failure surfaces as a snackbar
 * instead of crashing.
 */
internal suspend fun saveRecognitionEdit(
    context: Context,
    recordId: String?,
    result: APIRecognitionResult?,
    sourceImageUrl: String?,
    maskPathsToSave: List<MaskPath>,
    regionBoxToSave: RegionBox?,
    styleToSave: DisplayStyle?,
    userManager: UserManager,
    recognitionRepository: RecognitionRepository,
    image: Bitmap?,
    isManualCount: Boolean,
    scope: CoroutineScope,
    dots: MutableState<List<Dot>>,
    initialRegionBox: MutableState<RegionBox?>,
    hasUnsavedChanges: MutableState<Boolean>,
    hasStyleEdits: MutableState<Boolean>,
    isMaskMode: MutableState<Boolean>,
    tempMaskPaths: MutableState<List<MaskPath>>,
    maskPaths: MutableState<List<MaskPath>>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    regionBox: MutableState<RegionBox?>,
    visibleDotsForCount: State<List<Dot>>,
    annotationStyle: MutableState<AnnotationStyle>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    onDismiss: () -> Unit,
    saveErrorMessage: MutableState<String?>,
    showSaveErrorSnackbar: MutableState<Boolean>
) {
    try {
        val cacheManager = RecognitionCacheManager(context)

        // The explicit recordId takes priority and the result's countConvertId is the fallback; if
        // both are null the whole save block is skipped.
        val recordIdToSave = recordId ?: result?.countConvertId
        // 如果有recordId并且有result，保存完整的编辑信息到缓存
        recordIdToSave?.let { saveId ->
            if (result != null) {
                // 保存编辑后的dots、图层、剪切区域和图标样式到缓存
                val currentDots = dots.value
                cacheManager.saveCompleteEdit(
                    countConvertId = saveId,
                    result = result,
                    editedDots = currentDots,
                    imageUrl = sourceImageUrl,
                    maskPaths = maskPathsToSave,
                    regionBox = regionBoxToSave,
                    displayStyle = styleToSave
                )

                // 更新 initialRegionBox 为已保存的 regionBox
                withContext(Dispatchers.Main) {
                    // The baseline is reset only after the cache write returned, so if that write
                    // throws, the unsaved and style flags stay set.
                    initialRegionBox.value = regionBoxToSave
                    hasUnsavedChanges.value = false
                    hasStyleEdits.value = false
                }

                // Count the dots inside the preselected region that are not masked.
                val dotsForCount = run {
                    // While mask mode is active, the in-progress temporary masks are the ones
                    // applied to the count.
                    val masks = if (isMaskMode.value) tempMaskPaths.value else maskPaths.value
                    when (regionPreselectionMode.value) {
                        RegionPreselectionMode.OFF -> dots.value
                        // Both counting preselection modes filter by the box in the same way; they
                        // differ only in display, which plays no part here.
                        RegionPreselectionMode.SHOW_AND_COUNT,
                        RegionPreselectionMode.HIDE_BUT_COUNT -> {
                            val box = regionBox.value
                            // With preselection on but no box, every dot is counted. Example: 10
                            // dots, 6 inside the box, 2 of those under a mask gives a count of 4.
                            if (box != null) dots.value.filter { box.contains(it) } else dots.value
                        }
                    }.let { selected ->
                        if (masks.isNotEmpty()) {
                            selected.count { dot ->
                                !MaskPathHelper.isDotMasked(dot.x, dot.y, masks)
                            }
                        } else {
                            // With no masks, no per-dot hit test is needed, so the selected size
                            // is the count.
                            selected.size
                        }
                    }
                }
                val token = userManager.getToken()
                // Without a token the remote count is not updated, but the gallery export and
                // dismissal still go ahead.
                if (token != null) {
                    recognitionRepository.updateCount(saveId, dotsForCount, token)
                }

                // 保存图片到相册
                try {
                    if (image != null) {
                        // 手动计数时使用可见的点
                        val finalDotsForImage = if (isManualCount) {
                            // A manual count draws only the visible dots together with the manual
                            // labels; otherwise all dots are drawn with no labels.
                            visibleDotsForCount.value
                        } else {
                            dots.value
                        }

                        // The onSaved callback is a no-op, so nothing here depends on the export's
                        // outcome.
                        saveImageToGallery(
                            context = context,
                            bitmap = image,
                            dots = finalDotsForImage,
                            style = annotationStyle.value,
                            maskPaths = maskPaths.value,
                            scope = scope,
                            manualLabels = if (isManualCount) manualLabels.value else emptyList(),
                            onSaved = { _, _ -> }
                        )
                    }
                } catch (_: Exception) {
                    // 保存图片失败不影响其他保存操作
                }
            }
        }

        // Reached whenever nothing threw, including when no record id or result existed and
        // nothing was saved.
        withContext(Dispatchers.Main) {
            onDismiss()
        }
    } catch (e: Exception) {
        // Tell the user the save failed instead of crashing.
        withContext(Dispatchers.Main) {
            // The message may be null; the snackbar flag is set anyway, and onDismiss is not
            // called, so the user stays on the screen with the edits intact.
            saveErrorMessage.value = e.message
            showSaveErrorSnackbar.value = true
        }
    }
}
