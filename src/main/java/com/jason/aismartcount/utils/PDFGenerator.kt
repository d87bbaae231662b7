/*
 * Renders a form into a multi-page A4 PDF by drawing directly on PdfDocument page canvases, then
 * writes it to a file in the app cache and can expose that file as a content Uri. generateFormPDF
 * first gathers one software bitmap per record, taken from the caller's map or loaded from
 * record.imageUrl with Coil. It then lays out a header, a summary table, a four-column thumbnail
 * grid and wrapped notes, from top to bottom. A running y coordinate, the open page, its canvas
 * and the page number are threaded through each section, and the table and grid helpers hand back
 * their updated values as nested Pairs. Whenever y passes the bottom margin, the open page is
 * finished and a new one is started before drawing continues.
 */
package com.jason.aismartcount.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF 生成工具类 - 使用 Canvas 绘制
 * 结构：表单名称 → 公司名称 → 制表时间 → 内容（表格） → 点数记录（照片） → 备注
 */
class PDFGenerator(private val context: Context) {

    /**
     * Sizes are in PDF points (1/72 inch). PageInfo takes whole numbers, so each page is created
     * as 595 by 841, while the layout checks still use 841.8.
     */
    companion object {
        // A4 尺寸（单位：点）
        private const val PAGE_WIDTH = 595.2f
        private const val PAGE_HEIGHT = 841.8f
        /**
         * MARGIN is the left edge and the first baseline on every page, and PAGE_HEIGHT - MARGIN =
         * 801.8 is the limit that every page-break check compares against.
         */
        private const val MARGIN = 40f
        /**
         * getPDFUri passes this authority to FileProvider, which resolves it only when a provider
         * with the same authority is declared for the app.
         */
        private const val AUTHORITY = "com.jason.aismartcount.fileprovider"
    }

    /**
     * 生成表单 PDF（Canvas 直绘）
     * @param form 表单数据
     * @param images 表单中点数记录的已加载 Bitmap（可选，key 为 record.id）
     */
    suspend fun generateFormPDF(
        form: FormModel,
        images: Map<String, Bitmap> = emptyMap()
    ): Result<File> = withContext(Dispatchers.IO) {
        // The document lives only inside this call. It is closed on the success path after
        // writing, and in the catch block on failure.
        val document = PdfDocument()
        try {
            // 595.2 - 2 × 40 = 515.2 points of usable width, shared by the table and the thumbnail
            // grid.
            val contentWidth = PAGE_WIDTH - 2 * MARGIN

            // 预处理：将所有图片统一为软件位图
            val processedImages = mutableMapOf<String, Bitmap>()
            // Builds processedImages keyed by record.id. A bitmap supplied by the caller takes
            // precedence; otherwise a record with an imageUrl is loaded here. A record with
            // neither gets no entry, and drawThumbnail shows a grey placeholder for it.
            form.records.forEach { record ->
                when {
                    /**
                     * Reached only when the record has an imageUrl and the caller supplied no
                     * bitmap for its id.
                     */
                    record.imageUrl != null && !images.containsKey(record.id) -> {
                        try {
                            // A new Coil ImageLoader is built for each record that needs loading.
                            // Any exception from loading or rasterising is swallowed, which leaves
                            // that record without an image instead of failing the whole PDF.
                            val loader = ImageLoader(context)
                            val request = ImageRequest.Builder(context)
                                .data(record.imageUrl)
                                .build()
                            // execute suspends until the request finishes. A non-success result
                            // simply adds nothing for this record.
                            val result = loader.execute(request)
                            if (result is SuccessResult) {
                                val drawable = result.drawable
                                val rawBitmap = if (drawable is BitmapDrawable) {
                                    drawable.bitmap
                                } else {
                                    // Drawables without a fixed size report -1 for intrinsic width
                                    // and height, so both are clamped to 1 before the drawable is
                                    // rasterised into a new ARGB_8888 bitmap of that size.
                                    val bitmap = Bitmap.createBitmap(
                                        drawable.intrinsicWidth.coerceAtLeast(1),
                                        drawable.intrinsicHeight.coerceAtLeast(1),
                                        Bitmap.Config.ARGB_8888
                                    )
                                    val canvas = Canvas(bitmap)
                                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                                    drawable.draw(canvas)
                                    bitmap
                                }
                                processedImages[record.id] = convertToSoftwareBitmap(rawBitmap)
                            }
                        } catch (_: Exception) {}
                    }
                    /**
                     * This branch is reached only when the caller's map holds the record id, so
                     * the !! lookup below finds the bitmap. It still passes through
                     * convertToSoftwareBitmap, so hardware or immutable bitmaps are copied.
                     */
                    images.containsKey(record.id) -> {
                        processedImages[record.id] = convertToSoftwareBitmap(images[record.id]!!)
                    }
                }
            }

            // Page numbers start at 1 and are passed to each PageInfo. PdfDocument keeps one page
            // open at a time, so every later startPage in this method follows a finishPage of the
            // current page.
            var currentPageNumber = 1
            var page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()
            )
            var canvas = page.canvas

            // 从顶部开始布局
            var yPosition = MARGIN

            // 1. 绘制表单基本信息（表单名称、公司名称、制表时间）
            if (form.formName.isNotEmpty()) {
                // A blank form or company name skips its whole line, so the lines after it move up
                // instead of leaving a gap. The production-time line is always drawn.
                val labelPaint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    textSize = 14f
                    color = Color.GRAY
                }
                val valuePaint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    textSize = 14f
                    color = Color.BLACK
                }

                val label = "表单名称："
                canvas.drawText(label, MARGIN, yPosition, labelPaint)
                canvas.drawText(form.formName, MARGIN + labelPaint.measureText(label), yPosition, valuePaint)
                // Each info line advances by the text size plus 12, i.e. 26 points. The grey label
                // is drawn first, and the black value starts right after the label's measured
                // width.
                yPosition += labelPaint.textSize + 12f
            }

            if (form.companyName.isNotEmpty()) {
                val labelPaint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    textSize = 14f
                    color = Color.GRAY
                }
                val valuePaint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    textSize = 14f
                    color = Color.BLACK
                }

                val label = "公司名称："
                canvas.drawText(label, MARGIN, yPosition, labelPaint)
                canvas.drawText(form.companyName, MARGIN + labelPaint.measureText(label), yPosition, valuePaint)
                yPosition += labelPaint.textSize + 12f
            }

            // 制表时间
            val labelPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textSize = 14f
                color = Color.GRAY
            }
            val valuePaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                textSize = 14f
                color = Color.BLACK
            }
            // createdAt is a millisecond timestamp rendered by formatTime.
            val timeStr = formatTime(form.createdAt)
            val label = "制表时间："
            canvas.drawText(label, MARGIN, yPosition, labelPaint)
            canvas.drawText(timeStr, MARGIN + labelPaint.measureText(label), yPosition, valuePaint)
            // The last info line adds 34 instead of 26, to leave a wider gap. With both name and
            // company present, the baselines are 40, 66 and 92, and the table title starts at 126.
            yPosition += labelPaint.textSize + 20f

            // 2. 绘制内容（表格格式）
            val (result, newYPosition) = drawSummaryTable(
                document, page, canvas, yPosition, MARGIN, contentWidth,
                form.summaryRows, form.records, currentPageNumber
            )
            // drawSummaryTable may have finished the page passed in and started new ones. The
            // page, canvas and page number it returns therefore replace the local ones; drawing on
            // the old canvas afterwards would target a finished page.
            page = result.first.first
            canvas = result.first.second
            currentPageNumber = result.second
            // 20 points separate the table from the thumbnail section.
            yPosition = newYPosition + 20f

            // 3. 绘制点数记录（缩略图格式）
            if (form.records.isNotEmpty()) {
                // 检查是否需要新页
                if (yPosition > PAGE_HEIGHT - MARGIN) {
                    // A section heading moves to a new page only when y has already passed 801.8.
                    // The thumbnail grid itself checks for room row by row.
                    document.finishPage(page)
                    currentPageNumber++
                    page = document.startPage(
                        PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()
                    )
                    canvas = page.canvas
                    yPosition = MARGIN
                }

                // Same hand-over as for the table: the helper's page, canvas, page number and
                // final y replace the local state before the notes are drawn.
                val (result, newYPosition) = drawRecordThumbnails(
                    document, page, canvas, yPosition, MARGIN, contentWidth,
                    form.records, form.summaryRows, processedImages, currentPageNumber
                )
                page = result.first.first
                canvas = result.first.second
                currentPageNumber = result.second
                yPosition = newYPosition
            }

            // 4. 绘制备注（如果有）
            yPosition += 20f
            // Notes get a bold heading and are then wrapped to contentWidth, with each source line
            // starting on a new text line. An empty notes string draws nothing, not even the
            // heading.
            if (form.notes.isNotEmpty()) {
                // 检查是否需要新页
                if (yPosition > PAGE_HEIGHT - MARGIN) {
                    document.finishPage(page)
                    currentPageNumber++
                    page = document.startPage(
                        PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()
                    )
                    canvas = page.canvas
                    yPosition = MARGIN
                }

                val paint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textSize = 16f
                    color = Color.BLACK
                }
                canvas.drawText("备注", MARGIN, yPosition, paint)
                yPosition += paint.textSize + 12f

                val notesPaint = Paint().apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    textSize = 14f
                    color = Color.BLACK
                }
                val maxWidth = contentWidth
                // Each newline-separated part is wrapped on its own. An empty part yields no drawn
                // line and no vertical gap.
                val lines = form.notes.split("\n")

                // Lines wrap at spaces. A run wider than the line, such as Chinese text with no
                // spaces, is cut where the width runs out.
                lines.forEach { line ->
                    // 简单的自动换行处理
                    val words = line.split(" ").flatMap { word ->
                        val pieces = mutableListOf("")
                        // Splits one space-delimited word into pieces that each fit maxWidth. A
                        // character is appended to the last piece unless the result would be too
                        // wide, in which case it starts a new piece. For example, a word measuring
                        // 1.5 × maxWidth becomes two pieces, the first as long as fits.
                        word.forEach { char ->
                            if (notesPaint.measureText(pieces.last() + char) > maxWidth) pieces += "$char" else pieces[pieces.lastIndex] += char
                        }
                        pieces
                    }
                    var currentLine = ""
                    
                    // Greedy filling: pieces are joined with single spaces while the measured line
                    // stays within maxWidth. The first piece that would overflow flushes the line
                    // built so far and starts the next one.
                    words.forEach { word ->
                        val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                        val width = notesPaint.measureText(testLine)
                        
                        if (width <= maxWidth) {
                            currentLine = testLine
                        } else {
                            // A piece fits a line alone, so currentLine is empty here only when a
                            // single character is wider than the line.
                            if (currentLine.isNotEmpty()) {
                                // The page break is checked right before a line is drawn, so a
                                // baseline may sit anywhere up to 801.8. Each line then advances
                                // 19 points (14 + 5).
                                if (yPosition > PAGE_HEIGHT - MARGIN) {
                                    document.finishPage(page)
                                    currentPageNumber++
                                    page = document.startPage(
                                        PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()
                                    )
                                    canvas = page.canvas
                                    yPosition = MARGIN
                                }
                                canvas.drawText(currentLine, MARGIN, yPosition, notesPaint)
                                yPosition += notesPaint.textSize + 5f
                            }
                            currentLine = word
                        }
                    }
                    
                    // Whatever remains after the last piece is drawn as the final line of this
                    // part, with the same page-break check.
                    if (currentLine.isNotEmpty()) {
                        if (yPosition > PAGE_HEIGHT - MARGIN) {
                            document.finishPage(page)
                            currentPageNumber++
                            page = document.startPage(
                                PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()
                            )
                            canvas = page.canvas
                            yPosition = MARGIN
                        }
                        canvas.drawText(currentLine, MARGIN, yPosition, notesPaint)
                        yPosition += notesPaint.textSize + 5f
                    }
                }
            }

            // Finishes the last open page on every path through the sections, including forms with
            // no records and no notes.
            document.finishPage(page)

            // The separator is replaced so the form name cannot add directory levels under
            // cacheDir. The millisecond suffix keeps successive exports of the same form apart.
            val fileName = "表单_${form.formName.replace(File.separatorChar, '_')}_${System.currentTimeMillis()}.pdf"
            val file = File(context.cacheDir, fileName)
            // writeTo serialises all finished pages into the file. use closes the stream even when
            // writing throws, and the exception then falls through to the catch below.
            file.outputStream().use { outputStream ->
                document.writeTo(outputStream)
            }
            document.close()

            Result.success(file)
        } catch (e: Exception) {
            // Every failure, including image conversion and file writing, comes back as
            // Result.failure rather than being thrown to the caller. close() refuses while a page
            // is still open.
            runCatching { document.close() }
            Result.failure(e)
        }
    }

    /**
     * 绘制内容表格
     */
    private fun drawSummaryTable(
        document: PdfDocument,
        page: PdfDocument.Page,
        canvas: Canvas,
        startY: Float,
        margin: Float,
        contentWidth: Float,
        summaryRows: List<FormSummaryRow>,
        records: List<FormRecordItem>,
        currentPageNumber: Int
    ): Pair<Pair<Pair<PdfDocument.Page, Canvas>, Int>, Float> {
        // Works on local copies of the page, canvas, page number and y. It returns them as ((page,
        // canvas), pageNumber) paired with the y below the last subtotal row, so the caller
        // continues on whatever page the table ended. Each summary row yields its record rows
        // followed by one subtotal row.
        var currentPage = page
        var currentCanvas = canvas
        var pageNumber = currentPageNumber
        var yPosition = startY

        // 绘制标题
        val headerPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 16f
            color = Color.BLACK
        }
        // The title baseline is startY, and the table header follows 28 points lower.
        currentCanvas.drawText("内容", margin, yPosition, headerPaint)
        yPosition += headerPaint.textSize + 12f

        // 表格列宽（序号、品类、长度、数量、小计），品类列占用剩余宽度
        val columnWidths = floatArrayOf(45f, contentWidth - 45f - 75f - 70f - 75f, 75f, 70f, 75f)
        
        // 绘制表头
        val headerTextPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = 12f
            color = Color.GRAY
        }
        
        // Column widths are 45, 250.2, 75, 70 and 75 points. The material column takes what
        // remains of the 515.2 content width, so the five columns end exactly at the right margin.
        val headers = arrayOf("序号", "品类", "长度(m)", "数量", "小计(m)")
        // The header band spans from 20 points above the baseline to 10 below it, across the full
        // content width. Its light grey fill is drawn before the labels.
        val headerRect = RectF(margin, yPosition - 20f, margin + contentWidth, yPosition + 10f)
        currentCanvas.drawRect(headerRect, Paint().apply {
            color = Color.argb(25, 128, 128, 128)
        })
        
        var x = margin
        // Each label is centred in its column by subtracting half its measured width from the
        // column centre. x walks the cumulative column starts 40, 85, 335.2, 410.2 and 480.2.
        headers.forEachIndexed { index, header ->
            val cellRect = RectF(x, yPosition - 20f, x + columnWidths[index], yPosition + 10f)
            val textWidth = headerTextPaint.measureText(header)
            currentCanvas.drawText(
                header, 
                cellRect.centerX() - textWidth / 2, 
                yPosition, 
                headerTextPaint
            )
            x += columnWidths[index]
        }
        // The first data row's baseline sits 30 points below the header baseline.
        yPosition += 30f

        // 绘制数据行
        val rowTextPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = 12f
            color = Color.BLACK
        }
        val unitPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = 12f
            color = Color.GRAY
        }

        // 按品类分组记录
        val recordsByType = records.groupBy { it.materialType }

        // Rows follow the order of summaryRows, and records are matched when their materialType
        // equals a summary row's id. A record whose type matches no row appears in no table row. A
        // summary row with no records still gets its subtotal row.
        summaryRows.forEachIndexed { summaryIndex, summaryRow ->
            val typeRecords = recordsByType[summaryRow.id] ?: emptyList()

            typeRecords.forEachIndexed { recordIndex, record ->
                // 检查是否需要新页
                if (yPosition > PAGE_HEIGHT - MARGIN) {
                    // Each record row checks the page limit before drawing. After a break, the row
                    // is drawn at y 40 on the new page.
                    document.finishPage(currentPage)
                    pageNumber++
                    currentPage = document.startPage(
                        PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), pageNumber).create()
                    )
                    currentCanvas = currentPage.canvas
                    yPosition = MARGIN
                }

                // globalIndex is the same running number shown on the record's thumbnail badge,
                // computed by scanning summaryRows in order.
                val globalIndex = calculateGlobalIndex(record, summaryRows, recordsByType)
                // Only the first record of a category shows the material name, which gives the
                // look of a merged cell. If a category continues onto a new page, the name is not
                // repeated there.
                val isFirstRow = recordIndex == 0

                // 序号
                val indexStr = "$globalIndex"
                val indexRect = RectF(margin, yPosition - 20f, margin + columnWidths[0], yPosition + 5f)
                val indexWidth = rowTextPaint.measureText(indexStr)
                currentCanvas.drawText(
                    indexStr,
                    indexRect.centerX() - indexWidth / 2,
                    yPosition,
                    rowTextPaint
                )

                x = margin + columnWidths[0]

                // 品类（合并单元格逻辑）
                if (isFirstRow) {
                    val typeRect = RectF(x, yPosition - 20f, x + columnWidths[1], yPosition + 5f)
                    val typeWidth = rowTextPaint.measureText(record.materialName)
                    currentCanvas.drawText(
                        record.materialName,
                        typeRect.centerX() - typeWidth / 2,
                        yPosition,
                        rowTextPaint
                    )
                }
                x += columnWidths[1]

                // 长度（固定显示 0.0）
                val lengthRect = RectF(x, yPosition - 20f, x + columnWidths[2], yPosition + 5f)
                // The length cell and the per-row subtotal cell print the literal "0.0" in grey.
                // Only the subtotal row below shows values taken from the summary row.
                val lengthText = "0.0"
                val lengthWidth = unitPaint.measureText(lengthText)
                currentCanvas.drawText(
                    lengthText,
                    lengthRect.centerX() - lengthWidth / 2,
                    yPosition,
                    unitPaint
                )
                x += columnWidths[2]

                // 数量
                val quantityStr = "${record.quantity}"
                val quantityRect = RectF(x, yPosition - 20f, x + columnWidths[3], yPosition + 5f)
                val quantityWidth = rowTextPaint.measureText(quantityStr)
                currentCanvas.drawText(
                    quantityStr,
                    quantityRect.centerX() - quantityWidth / 2,
                    yPosition,
                    rowTextPaint
                )
                x += columnWidths[3]

                // 小计
                val subtotalText = "0.0"
                val subtotalRect = RectF(x, yPosition - 20f, x + columnWidths[4], yPosition + 5f)
                val subtotalWidth = unitPaint.measureText(subtotalText)
                currentCanvas.drawText(
                    subtotalText,
                    subtotalRect.centerX() - subtotalWidth / 2,
                    yPosition,
                    unitPaint
                )

                // 绘制底部分隔线
                currentCanvas.drawLine(
                    margin,
                    yPosition + 5f,
                    margin + contentWidth,
                    yPosition + 5f,
                    Paint().apply {
                        color = Color.argb(51, 128, 128, 128)
                        strokeWidth = 0.5f
                    }
                )

                // Record rows are 25 points apart, with a 0.5-point grey line drawn 5 points below
                // each baseline.
                yPosition += 25f
            }

            // 绘制小计行
            if (yPosition > PAGE_HEIGHT - MARGIN) {
                // The subtotal row has its own page check, so it can land on a new page apart from
                // its records.
                document.finishPage(currentPage)
                pageNumber++
                currentPage = document.startPage(
                    PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), pageNumber).create()
                )
                currentCanvas = currentPage.canvas
                yPosition = MARGIN
            }

            // 小计背景
            currentCanvas.drawRect(
                RectF(margin, yPosition - 20f, margin + contentWidth, yPosition + 10f),
                Paint().apply {
                    // A light blue band from 20 above to 10 below the baseline marks the subtotal
                    // row. The label 总计 sits in the material column, and the index column stays
                    // empty.
                    color = Color.argb(25, 0, 122, 255) // 蓝色背景
                }
            )

            // 小计标签
            x = margin + columnWidths[0]
            val labelPaint = Paint().apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 12f
                color = Color.BLACK
            }
            val labelRect = RectF(x, yPosition - 20f, x + columnWidths[1], yPosition + 10f)
            val labelText = "总计"
            val labelWidth = labelPaint.measureText(labelText)
            currentCanvas.drawText(
                labelText,
                labelRect.centerX() - labelWidth / 2,
                yPosition,
                labelPaint
            )
            // Length and subtotal are printed with two decimals through String.format in the
            // default locale, e.g. 12.5 becomes "12.50". Quantity is printed unformatted.
            x += columnWidths[1]

            // 小计长度
            val subtotalLengthText = String.format("%.2f", summaryRow.length)
            val subtotalLengthRect = RectF(x, yPosition - 20f, x + columnWidths[2], yPosition + 10f)
            val subtotalLengthWidth = labelPaint.measureText(subtotalLengthText)
            currentCanvas.drawText(
                subtotalLengthText,
                subtotalLengthRect.centerX() - subtotalLengthWidth / 2,
                yPosition,
                labelPaint
            )
            x += columnWidths[2]

            // 小计数量
            val subtotalQuantityText = "${summaryRow.quantity}"
            val subtotalQuantityRect = RectF(x, yPosition - 20f, x + columnWidths[3], yPosition + 10f)
            val subtotalQuantityWidth = labelPaint.measureText(subtotalQuantityText)
            currentCanvas.drawText(
                subtotalQuantityText,
                subtotalQuantityRect.centerX() - subtotalQuantityWidth / 2,
                yPosition,
                labelPaint
            )
            x += columnWidths[3]

            // 小计小计
            val subtotalText = String.format("%.2f", summaryRow.subtotal)
            val subtotalRect = RectF(x, yPosition - 20f, x + columnWidths[4], yPosition + 10f)
            val subtotalWidth = labelPaint.measureText(subtotalText)
            currentCanvas.drawText(
                subtotalText,
                subtotalRect.centerX() - subtotalWidth / 2,
                yPosition,
                labelPaint
            )

            // 绘制底部边框
            currentCanvas.drawLine(
                margin,
                yPosition + 10f,
                margin + contentWidth,
                yPosition + 10f,
                Paint().apply {
                    color = Color.argb(76, 128, 128, 128)
                    strokeWidth = 1f
                }
            )

            // The subtotal row takes 30 points, and 8 more separate it from the next category.
            // After the last category, the 8 is not added.
            yPosition += 30f
            
            // 品类之间间距
            if (summaryIndex < summaryRows.size - 1) {
                yPosition += 8f
            }
        }

        // yPosition here is the baseline the next record row would use; the caller pushes it down
        // by another 20.
        return Pair(Pair(Pair(currentPage, currentCanvas), pageNumber), yPosition)
    }

    /**
     * 计算全局序号
     */
    private fun calculateGlobalIndex(
        record: FormRecordItem,
        summaryRows: List<FormSummaryRow>,
        recordsByType: Map<String, List<FormRecordItem>>
    ): Int {
        // Numbers records 1, 2, 3… by walking summaryRows in order and, within each, the records
        // of that type in their original list order. With rows A and B, where A has two records
        // and B has one, A's records get 1 and 2 and B's gets 3. Each call rescans from the start.
        var currentIndex = 1
        for (summaryRow in summaryRows) {
            val typeRecords = recordsByType[summaryRow.id] ?: emptyList()
            for (rec in typeRecords) {
                if (rec.id == record.id) {
                    return currentIndex
                }
                currentIndex++
            }
        }
        // A record found under no summary row gets one more than the number of records that are
        // found, so all such records share that value.
        return currentIndex
    }

    /**
     * 绘制点数记录缩略图（4列网格）
     */
    private fun drawRecordThumbnails(
        document: PdfDocument,
        page: PdfDocument.Page,
        canvas: Canvas,
        startY: Float,
        margin: Float,
        contentWidth: Float,
        records: List<FormRecordItem>,
        summaryRows: List<FormSummaryRow>,
        imageCache: Map<String, Bitmap>,
        currentPageNumber: Int
    ): Pair<Pair<Pair<PdfDocument.Page, Canvas>, Int>, Float> {
        // Draws a section heading, then one square thumbnail per record in a centred four-column
        // grid, breaking pages between grid rows. It returns the page, canvas, page number and the
        // y below the last row, in the same nested shape as drawSummaryTable.
        var currentPage = page
        var currentCanvas = canvas
        var pageNumber = currentPageNumber
        var yPosition = startY

        // 绘制标题
        val headerPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 16f
            color = Color.BLACK
        }
        currentCanvas.drawText("点数记录", margin, yPosition, headerPaint)
        yPosition += headerPaint.textSize + 12f

        // 按品类分组记录
        val recordsByType = records.groupBy { it.materialType }
        // Sorting by global index puts the thumbnails in table order. Records of unmatched types
        // all sort to the end, and sortedBy keeps their original relative order.
        val allRecords = records.sortedBy { record ->
            calculateGlobalIndex(record, summaryRows, recordsByType)
        }

        // 4列网格配置
        val columns = 4
        // Thumbnails are 100-point squares with 12 points between columns and a 108-point row
        // pitch (100 + 8).
        val thumbnailSize = 100f
        val spacing = 12f
        val totalWidth = columns * thumbnailSize + (columns - 1) * spacing
        // The grid is 4 × 100 + 3 × 12 = 436 wide, so it starts at 40 + (515.2 − 436) / 2 = 79.6.
        // Its columns sit at 79.6, 191.6, 303.6 and 415.6.
        val gridStartX = margin + (contentWidth - totalWidth) / 2

        // Grid row that the current page starts with; rows below it are placed from yPosition.
        var firstRowOnPage = 0
        allRecords.forEachIndexed { index, record ->
            val col = index % columns
            val row = index / columns

            val x = gridStartX + col * (thumbnailSize + spacing)
            // Rows are placed relative to firstRowOnPage, so after a break the first row on the
            // new page lands at yPosition and later rows continue below it.
            val y = yPosition + (row - firstRowOnPage) * (thumbnailSize + 8f)

            // 检查是否需要新页
            if (y + thumbnailSize > PAGE_HEIGHT - MARGIN) {
                // A thumbnail breaks the page when its bottom edge would pass 801.8. All cells in
                // a row share the same y, so the break happens at the row's first cell and the
                // rest of that row follows onto the new page.
                document.finishPage(currentPage)
                pageNumber++
                currentPage = document.startPage(
                    PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), pageNumber).create()
                )
                currentCanvas = currentPage.canvas
                yPosition = MARGIN
                firstRowOnPage = row
                // On a fresh page rows start at y 40. Since 40 + 6 × 108 + 100 = 788 ≤ 801.8 while
                // a seventh row would end at 896, a full page holds seven rows, i.e. 28
                // thumbnails.
                drawThumbnail(currentCanvas, x, MARGIN, thumbnailSize, record, calculateGlobalIndex(record, summaryRows, recordsByType), imageCache)
            } else {
                drawThumbnail(currentCanvas, x, y, thumbnailSize, record, calculateGlobalIndex(record, summaryRows, recordsByType), imageCache)
            }
        }

        // The y after the grid is one row pitch below the top of the last row drawn. For ten
        // records with no page break, the last row is 2, giving yPosition + 2 × 108 + 108 =
        // yPosition + 324.
        yPosition = if (allRecords.isNotEmpty()) {
            yPosition + ((allRecords.size - 1) / columns - firstRowOnPage) * (thumbnailSize + 8f) + thumbnailSize + 8f
        } else {
            yPosition
        }

        return Pair(Pair(Pair(currentPage, currentCanvas), pageNumber), yPosition)
    }

    /**
     * 绘制单个缩略图
     */
    private fun drawThumbnail(
        canvas: Canvas,
        x: Float,
        y: Float,
        size: Float,
        record: FormRecordItem,
        globalIndex: Int,
        imageCache: Map<String, Bitmap>
    ) {
        // Draws one record as a size × size tile at (x, y): the image or a placeholder clipped to
        // corners of radius 8, then a dark band with name and quantity along the bottom, then a
        // blue numbered badge in the top-left corner. The badge comes last so it stays above the
        // image.
        val thumbnailRect = RectF(x, y, x + size, y + size)

        // 圆角裁剪路径
        val path = Path().apply {
            addRoundRect(thumbnailRect, 8f, 8f, Path.Direction.CW)
        }
        // save/restore brackets each clip, so the clipping does not carry over to later drawing on
        // the page canvas.
        canvas.save()
        canvas.clipPath(path)

        if (imageCache.containsKey(record.id)) {
            // 绘制已转换的软件位图
            val cacheBitmap = imageCache[record.id]!!
            // A null source rectangle and a square destination scale the whole bitmap into the
            // tile, so images that are not square are stretched rather than cropped.
            canvas.drawBitmap(cacheBitmap, null, thumbnailRect, null)
        } else {
            // 绘制占位符
            val placeholderPaint = Paint().apply {
                color = Color.argb(51, 128, 128, 128)
            }
            // A record with no entry in the cache gets a translucent grey square instead.
            canvas.drawRect(thumbnailRect, placeholderPaint)
        }

        // 底部信息栏（半透明）
        canvas.restore()
        // The same rounded clip is applied again for the info band, so its lower corners follow
        // the tile's rounding.
        canvas.save()
        canvas.clipPath(path)
        val infoRect = RectF(x, y + size - 30f, x + size, y + size)
        canvas.drawRect(infoRect, Paint().apply {
            color = Color.argb(166, 0, 0, 0)
        })

        // 信息文字
        val infoPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize = 9f
            color = Color.WHITE
        }
        val quantityPaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 10f
            color = Color.WHITE
        }

        // The baselines work out to y + 83 for the name (9-point text) and y + 96 for the quantity
        // (10-point bold), both inside the 30-point band that starts at y + 70. Long names are cut
        // off at the tile edge by the clip.
        canvas.drawText(record.materialName, x + 4f, y + size - 30f + 4f + infoPaint.textSize, infoPaint)
        canvas.drawText("${record.quantity}", x + 4f, y + size - 30f + 16f + quantityPaint.textSize, quantityPaint)
        canvas.restore()

        // 序号标签（左上角蓝色圆形）
        val badgeRect = RectF(x + 4f, y + 4f, x + 4f + 16f, y + 4f + 16f)
        // The 16-point badge circle spans x+4 to x+20 and y+4 to y+20. It is drawn after the last
        // restore, so it is not clipped.
        canvas.drawOval(badgeRect, Paint().apply {
            color = Color.rgb(0, 122, 255)
        })
        val badgePaint = Paint().apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 9f
            color = Color.WHITE
        }
        val indexText = "$globalIndex"
        // The number is centred horizontally by its measured width. Adding a third of the text
        // size to the circle's centre (y + 12 + 3 = y + 15) approximates vertical centring of the
        // baseline.
        val indexWidth = badgePaint.measureText(indexText)
        canvas.drawText(
            indexText,
            badgeRect.centerX() - indexWidth / 2,
            badgeRect.centerY() + badgePaint.textSize / 3,
            badgePaint
        )
    }

    /**
     * 检查是否需要新页
     */
    private fun checkNewPage(y: Float, document: PdfDocument, currentPageNumber: Int): Triple<PdfDocument.Page, Canvas, Int> {
        return if (y > PAGE_HEIGHT - MARGIN) {
            val newPageNumber = currentPageNumber + 1
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), newPageNumber).create()
            )
            Triple(page, page.canvas, newPageNumber)
        } else {
            Triple(document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()), 
                   document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), currentPageNumber).create()).canvas, 
                   currentPageNumber)
        }
    }

    /**
     * 格式化时间戳
     */
    private fun formatTime(timestamp: Long): String {
        // A new SimpleDateFormat is made per call. It uses the device's default locale and time
        // zone and prints year-month-day and 24-hour hour:minute.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * 转换位图为软件位图（硬件位图无法直接绘制到 PDF Canvas）
     */
    private fun convertToSoftwareBitmap(bitmap: Bitmap): Bitmap {
        // The HARDWARE config exists from API 26 (O), so it is checked only there. Hardware
        // bitmaps and immutable bitmaps are both copied to a mutable ARGB_8888 bitmap, while a
        // mutable bitmap is returned as the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
            bitmap.config == Bitmap.Config.HARDWARE) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        // 确保 bitmap 是 mutable 的
        return if (!bitmap.isMutable) {
            bitmap.copy(Bitmap.Config.ARGB_8888, true)
        } else {
            bitmap
        }
    }

    /**
     * 获取 PDF 文件的 Uri
     */
    fun getPDFUri(file: File): Uri {
        // Returns a content Uri for a file produced by generateFormPDF. FileProvider throws
        // IllegalArgumentException when the file lies outside the paths configured for AUTHORITY,
        // so those paths must cover cacheDir.
        return FileProvider.getUriForFile(
            context,
            AUTHORITY,
            file
        )
    }
}
