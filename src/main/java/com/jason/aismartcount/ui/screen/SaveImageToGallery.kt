/*
 * Renders counting results onto images. Masks and per-dot markers are drawn onto an Android Canvas
 * backed by a mutable ARGB copy of the source bitmap. That copy is then written either to the
 * shared pictures collection or to a cache file for sharing. All drawing goes through
 * drawResultAnnotations, so the saved image and the shared image carry the same marks, and the
 * caller's bitmap is left unmodified. Saving runs on the IO dispatcher and reports back on the
 * main thread.
 */
package com.jason.aismartcount.ui.screen

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.graphics.toArgb
import com.jason.aismartcount.data.model.AnnotationShape
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.ManualCountRules
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaskType
import com.jason.aismartcount.data.model.toComposeColor
import com.jason.aismartcount.utils.MaskPathHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the masks and the markers of [dots] onto [canvas], in image pixels. [pixelScale] is the
 * number of screen pixels per image pixel, so lines and numbers keep their on-screen thickness.
 * Dots under a mask get no marker; in manual count each dot takes its label's colour.
 */
internal fun drawResultAnnotations(
    canvas: Canvas,
    dots: List<Dot>,
    style: AnnotationStyle,
    maskPaths: List<MaskPath>,
    manualLabels: List<ManualCountLabel>,
    pixelScale: Float = 1f,
) {
    // Masks go down first and markers are drawn over them. An empty mask list skips the offscreen
    // layer entirely.
    if (maskPaths.isNotEmpty()) {
        // Eraser strokes clear brush strokes drawn before them, so the strokes share one layer.
        val layer = canvas.saveLayer(null, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        maskPaths.forEach { mask ->
            paint.strokeWidth = mask.brushSize
            // Every brush stroke uses the same translucent colour; only the transfer mode differs
            // between brush and eraser.
            paint.color = 0x99000000.toInt()
            // CLEAR wipes the layer's pixels along the eraser stroke, including earlier brush
            // strokes. The reset to null for brush strokes matters because one Paint is reused for
            // every mask.
            paint.xfermode = if (mask.type == MaskType.Eraser) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
            val path = Path()
            mask.points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            // A path with a single point would draw nothing. Extending it by a tiny segment leaves
            // a round dot of brush width, thanks to the round cap.
            if (mask.points.size == 1) path.lineTo(mask.points[0].x + 0.1f, mask.points[0].y)
            canvas.drawPath(path, paint)
        }
        // Restoring composites the layer onto the bitmap, so areas cleared by the eraser show the
        // image beneath rather than transparency.
        canvas.restoreToCount(layer)
    }
    // Maps each label id to an ARGB colour. A dot whose label id is null, or missing from this
    // map, falls back to the style colour.
    val labelColors = manualLabels.associate { it.id to it.color.toComposeColor().toArgb() }
    // Worked example: at pixelScale 2 (two screen pixels per image pixel), the stroke is 1.25
    // image pixels, which appears as 2.5 screen pixels.
    val stroke = 2.5f / pixelScale
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    // Masked dots are skipped, but the index still counts them. In the plain numbering, the
    // remaining dots therefore keep their original numbers; for example, if dot 2 is masked, the
    // next dot still reads 3.
    dots.forEachIndexed { index, dot ->
        if (maskPaths.isNotEmpty() && MaskPathHelper.isDotMasked(dot.x, dot.y, maskPaths)) return@forEachIndexed
        paint.color = labelColors[dot.manualLabelId] ?: style.color.toArgb()
        // Opacity is clamped to 0..1 and applied after the colour, replacing any alpha in the
        // label or style colour. For example, 0.6 gives alpha 153.
        paint.alpha = (style.opacity.coerceIn(0f, 1f) * 255).toInt()
        paint.strokeWidth = stroke
        val r = markerRadius(dot, style)
        when (style.shape) {
            // Each shape sets the paint style itself, because the same Paint carries over from the
            // previous dot.
            AnnotationShape.SolidCircle -> canvas.drawCircle(dot.x, dot.y, r, paint.apply { this.style = Paint.Style.FILL })
            AnnotationShape.HollowCircle -> canvas.drawCircle(dot.x, dot.y, r, paint.apply { this.style = Paint.Style.STROKE })
            // When displaySquareRect returns null, no square is drawn for that dot, but its number
            // is still drawn.
            AnnotationShape.Square -> displaySquareRect(dot, style)?.let {
                canvas.drawRect(RectF(it.left, it.top, it.right, it.bottom), paint.apply { this.style = Paint.Style.STROKE })
            }
            AnnotationShape.Cross -> {
                paint.style = Paint.Style.STROKE
                canvas.drawLine(dot.x - r, dot.y, dot.x + r, dot.y, paint)
                canvas.drawLine(dot.x, dot.y - r, dot.x, dot.y + r, paint)
            }
            AnnotationShape.Triangle -> {
                paint.style = if (style.isSolid) Paint.Style.FILL else Paint.Style.STROKE
                val path = Path().apply {
                    moveTo(dot.x, dot.y - r)
                    // All three vertices lie at distance r from the centre: (0, -r) and (±0.866r,
                    // r/2). This holds because 0.866² + 0.5² ≈ 1.
                    lineTo(dot.x + r * 0.866f, dot.y + r / 2f)
                    lineTo(dot.x - r * 0.866f, dot.y + r / 2f)
                    close()
                }
                canvas.drawPath(path, paint)
            }
        }
        if (style.showNumbering) {
            // A labelled dot takes its number from ManualCountRules.ordinalWithinLabel only when
            // labels were supplied. Otherwise numbering runs over the whole list; for example, the
            // fifth dot reads 5.
            val number = if (dot.manualLabelId != null && labelColors.isNotEmpty()) {
                ManualCountRules.ordinalWithinLabel(dots, index)
            } else {
                index + 1
            }
            // Text is never smaller than 10 screen pixels. For example, r = 4 at pixelScale 1
            // gives size 10, while r = 14 gives size 14.
            text.textSize = maxOf(r, 10f / pixelScale)
            // Lowering the baseline by a third of the text size places the digits roughly centred
            // on the dot instead of sitting above it.
            canvas.drawText(number.toString(), dot.x, dot.y + text.textSize / 3f, text)
        }
    }
}

/** A copy of [bitmap] with the masks and markers drawn on it. */
internal fun renderAnnotatedBitmap(
    bitmap: Bitmap,
    dots: List<Dot>,
    style: AnnotationStyle,
    maskPaths: List<MaskPath>,
    manualLabels: List<ManualCountLabel>,
): Bitmap {
    // Drawing goes onto a mutable ARGB_8888 copy, so the canvas can write to it and the caller's
    // bitmap stays unchanged. With pixelScale 1, lines and text are sized in image pixels.
    val copy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    drawResultAnnotations(Canvas(copy), dots, style, maskPaths, manualLabels, pixelScale = 1f)
    return copy
}

/**
 * Writes the annotated image into the shared pictures collection (MediaStore) and reports on the
 * main thread: (true, null), or (false, reason).
 */
internal fun saveImageToGallery(
    context: Context,
    bitmap: Bitmap,
    dots: List<Dot>,
    style: AnnotationStyle,
    maskPaths: List<MaskPath>,
    scope: CoroutineScope,
    manualLabels: List<ManualCountLabel>,
    onSaved: (Boolean, String?) -> Unit,
) {
    // Rendering and MediaStore I/O both run on the IO dispatcher. In either outcome, onSaved is
    // invoked on Main.
    scope.launch(Dispatchers.IO) {
        try {
            val annotated = renderAnnotatedBitmap(bitmap, dots, style, maskPaths, manualLabels)
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                // The millisecond timestamp keeps the names of successive saves distinct.
                put(MediaStore.Images.Media.DISPLAY_NAME, "AISmartCount_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // The RELATIVE_PATH column exists only from Android 10 (Q), so the subfolder is
                // set only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AISmartCount")
                }
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // written is true only when the row was inserted, a stream was opened and compress
            // reported success. A null uri or a null stream yields false without throwing.
            val written = uri != null && resolver.openOutputStream(uri)?.use {
                annotated.compress(Bitmap.CompressFormat.JPEG, 95, it)
            } == true
            withContext(Dispatchers.Main) { saveImageResult(written, onSaved) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { saveImageFailure(onSaved, e) }
        }
    }
}

/** Writes the annotated image to a file in the cache folder for sharing; null when it fails. */
internal fun writeShareImageFile(
    context: Context,
    bitmap: Bitmap,
    dots: List<Dot>,
    style: AnnotationStyle,
    maskPaths: List<MaskPath>,
    manualLabels: List<ManualCountLabel>,
): File? = runCatching {
    // mkdirs does nothing when the folder already exists, so repeated shares reuse the same
    // folder.
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "result_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use {
        // check turns a failed compress into an exception, and runCatching converts that exception
        // into a null result.
        check(renderAnnotatedBitmap(bitmap, dots, style, maskPaths, manualLabels).compress(Bitmap.CompressFormat.JPEG, 90, it))
    }
    file
}.getOrNull()
