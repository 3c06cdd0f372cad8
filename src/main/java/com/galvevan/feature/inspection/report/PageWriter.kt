/*
 * Lays out an inspection report onto A4 pages of a caller-supplied PdfDocument, drawing every page
 * top-down with a single moving baseline y. render opens the first page, draws the title block and
 * summary, then each point section with its fields, photos and defect table. Every drawing step
 * checks y against contentBottom first and calls newPage, which closes the current page (footer
 * included) and opens the next with its running header. Decoded thumbnails go into the shared
 * bitmapCache keyed by relative path, failures included. The writer only adds pages; it never
 * closes or writes out the document.
 */
package com.galvevan.feature.inspection.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.galvevan.core.domain.report.InspectionReportModel
import com.galvevan.core.domain.report.ReportDefectRow
import com.galvevan.core.domain.report.ReportPointSection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A4（595×842 pt）分页绘制巡检报告。每页带页眉（报告标题 + 编号 + 生成时间）和页脚页码，
 * 首页另有标题、基本信息与统计汇总。
 *
 * 文本逐行用 breakText 折行，每行单独检查剩余空间，放不下则换页。
 * 图片按采样解码（inSampleSize）生成缩略图，解码结果缓存在 bitmapCache 中。
 */
internal class PageWriter(
    private val document: PdfDocument,
    private val model: InspectionReportModel,
    private val attachmentRoot: File,
    private val bitmapCache: MutableMap<String, Bitmap?>,
    private val totalPages: Int?,
) {

    /**
     * Horizontal margins give contentWidth = 555 - 40 = 515 pt on the 595 pt wide page.
     */
    private val contentLeft = 40f
    private val contentRight = 555f
    private val contentWidth = contentRight - contentLeft
    private val contentTop = 64f
    /**
     * The body runs between baselines 64 and 772; the header sits at 50–58 and the footer baseline
     * at 818, so neither overlaps body text.
     */
    private val contentBottom = 772f

    /**
     * Assigned by startPage, so render must call startPage before anything draws; earlier access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var page: PdfDocument.Page
    private lateinit var canvas: Canvas
    private var pageNumber = 0
    /**
     * Baseline for the next line of body content; every draw step reads it and then moves it down.
     */
    private var y = 0f

    /**
     * Equals the number of pages started so far, which after render is the total page count of
     * this layout.
     */
    val pageCount get() = pageNumber

    // ---- paints ----
    private val runningTitlePaint = textPaint(9f, Color.parseColor("#666666"))
    private val runningMetaPaint = textPaint(9f, Color.parseColor("#666666"))
    private val docTitlePaint = textPaint(18f, Color.BLACK, bold = true)
    private val sectionPaint = textPaint(13f, Color.BLACK, bold = true)
    private val labelPaint = textPaint(10f, Color.BLACK, bold = true)
    private val bodyPaint = textPaint(10f, Color.parseColor("#222222"))
    private val smallPaint = textPaint(8.5f, Color.parseColor("#555555"))
    private val tableHeaderPaint = textPaint(9f, Color.parseColor("#333333"), bold = true)
    private val linePaint = strokePaint(0.6f, Color.parseColor("#AAAAAA"))
    private val dividerPaint = strokePaint(1.0f, Color.parseColor("#333333"))

    // ---- columns for defect table (within content width) ----
    private val col1X = contentLeft                  // 类别
    private val col2X = col1X + 56f                  // 等级
    private val col3X = col2X + 40f                  // 描述
    private val col4X = contentRight - 150f          // 量值/距离
    /**
     * Works out to 405 - 136 - 6 = 263 pt for descriptions, leaving a 6 pt gap before the value
     * column at x = 405.
     */
    private val col3Width = col4X - col3X - 6f

    /**
     * Single pass that assumes no page is open yet; the last page is closed here, so the document
     * must not be given another open page by this writer afterwards.
     */
    fun render() {
        startPage()
        drawFirstPageHeader()
        if (model.points.isEmpty()) {
            drawParagraph("（无巡检点位记录）", contentLeft, contentWidth, bodyPaint, 8f)
        } else {
            for (section in model.points) {
                drawPointSection(section)
            }
        }
        finishPage()
    }

    // ---- page lifecycle ----

    private fun startPage() {
        // The page number doubles as the PdfDocument page index and the footer label, starting at
        // 1.
        pageNumber += 1
        page = document.startPage(
            PdfDocument.PageInfo.Builder(595, 842, pageNumber).create(),
        )
        canvas = page.canvas
        drawRunningHeader()
        // y is reset only after the running header is drawn, so body content always starts below
        // the header rule at 58.
        y = contentTop
    }

    private fun finishPage() {
        drawFooter()
        document.finishPage(page)
    }

    /**
     * finishPage must come first, because PdfDocument allows only one open page and the old canvas
     * must not be drawn on after finishPage.
     */
    private fun newPage() {
        finishPage()
        startPage()
    }

    private fun drawRunningHeader() {
        canvas.drawText(model.header.title, contentLeft, 50f, runningTitlePaint)
        val metaText = "${model.header.reportNo}    ${formatDateTime(model.header.generatedAt)}"
        val metaWidth = runningMetaPaint.measureText(metaText)
        canvas.drawText(metaText, contentRight - metaWidth, 50f, runningMetaPaint)
        canvas.drawLine(contentLeft, 58f, contentRight, 58f, linePaint)
    }

    private fun drawFooter() {
        // Without totalPages the footer shows only the current page number.
        val text = if (totalPages != null) "第 $pageNumber 页 / 共 $totalPages 页" else "第 $pageNumber 页"
        val width = runningMetaPaint.measureText(text)
        canvas.drawText(text, (595f - width) / 2f, 818f, runningMetaPaint)
    }

    private fun ensureSpace(needed: Float) {
        // For example, y = 760 and needed = 13 give 773 > 772, so the block moves to a fresh page.
        if (y + needed > contentBottom) newPage()
    }

    // ---- first page header ----

    private fun drawFirstPageHeader() {
        // 主标题居中
        val titleWidth = docTitlePaint.measureText(model.header.title)
        y -= docTitlePaint.ascent()
        canvas.drawText(model.header.title, (595f - titleWidth) / 2f, y, docTitlePaint)
        // The title baseline is moved down by its ascent so the glyphs start at y = 64, below the
        // header rule; no space check is needed because it is always the first thing on page 1.
        y += docTitlePaint.fontSpacing + 8f

        val leftMeta = "编号：${model.header.reportNo}"
        val rightMeta = "生成时间：${formatDateTime(model.header.generatedAt)}"
        val rightWidth = bodyPaint.measureText(rightMeta)
        canvas.drawText(leftMeta, contentLeft, y, bodyPaint)
        canvas.drawText(rightMeta, contentRight - rightWidth, y, bodyPaint)
        y += bodyPaint.fontSpacing + 6f

        canvas.drawLine(contentLeft, y, contentRight, y, dividerPaint)
        y += 10f

        drawKeyValue("任务", model.header.taskName ?: "—")
        drawKeyValue("区域", model.header.areaName ?: "—")
        drawKeyValue("巡检人", model.header.inspector ?: "—")
        y += 4f
        val summary = model.summary
        val summaryText =
            "点位数 ${summary.pointCount}　缺陷 ${summary.defectCount}（高 ${summary.highCount} / 中 ${summary.mediumCount} / 低 ${summary.lowCount}）　附件 ${summary.attachmentCount}"
        // drawParagraph wraps the summary at 515 pt, so a long line splits instead of running past
        // the margin.
        drawParagraph(summaryText, contentLeft, contentWidth, bodyPaint, extraGap = 6f)
        canvas.drawLine(contentLeft, y, contentRight, y, linePaint)
        y += 10f
    }

    // ---- per point ----

    private fun drawPointSection(section: ReportPointSection) {
        // 确保点位标题与至少一行正文能放在同一页。
        ensureSpace(sectionPaint.fontSpacing + bodyPaint.fontSpacing)
        canvas.drawText("点位 ${section.seq}", contentLeft, y, sectionPaint)
        y += sectionPaint.fontSpacing + 2f

        drawParagraph("记录时间：" + formatDateTime(section.inspectedAt), contentLeft, contentWidth, bodyPaint)
        drawParagraph("位置：${section.locationText}", contentLeft, contentWidth, bodyPaint)

        // Empty names drop out through listOfNotNull, so the 关联 line appears only when at least
        // one of segment or node is known.
        val related = listOfNotNull(
            section.nearestSegmentName?.let { "管段 $it" },
            section.nearestNodeName?.let { "节点 $it" },
        ).joinToString("；")
        if (related.isNotEmpty()) {
            drawParagraph("关联：$related", contentLeft, contentWidth, bodyPaint)
        }

        section.note?.let { note ->
            drawParagraph("备注：$note", contentLeft, contentWidth, bodyPaint)
        }

        // 照片贴在点位正文之下、缺陷表之上（缺陷行下方另有各自的照片条）。
        if (section.photoRelativePaths.isNotEmpty()) {
            drawPhotos(section.photoRelativePaths, maxCols = 4, indent = 12f)
        }

        if (section.defects.isEmpty()) {
            drawParagraph("缺陷：（无）", contentLeft, contentWidth, bodyPaint, extraGap = 8f)
        } else {
            drawDefectTable(section.defects)
        }
        // Leaves a gap between point sections that is added even when it pushes y past
        // contentBottom; the next ensureSpace handles the break.
        y += 8f
    }

    private fun drawDefectTable(defects: List<ReportDefectRow>) {
        // 列头
        ensureSpace(tableHeaderPaint.fontSpacing + bodyPaint.fontSpacing)
        canvas.drawText("类别", col1X, y, tableHeaderPaint)
        canvas.drawText("等级", col2X, y, tableHeaderPaint)
        canvas.drawText("描述", col3X, y, tableHeaderPaint)
        canvas.drawText("量值/距离", col4X, y, tableHeaderPaint)
        y += tableHeaderPaint.fontSpacing
        canvas.drawLine(contentLeft, y, contentRight, y, linePaint)
        y += 5f

        for (defect in defects) {
            drawDefectRow(defect)
        }
    }

    private fun drawDefectRow(defect: ReportDefectRow) {
        val descLines = wrap(defect.description ?: "—", bodyPaint, col3Width)
        // 任一照片文件不存在即视为缺图
        val missingPhoto = defect.photoRelativePaths.any { !File(attachmentRoot, it).isFile }
        val valueText = buildValueText(defect, missingPhoto)
        // 150 pt matches contentRight minus col4X, so value text stays inside the right margin.
        val valueLines = wrap(valueText, smallPaint, 150f)
        // The row is as tall as its longer column, and the shorter column leaves blank lines.
        val maxLines = maxOf(descLines.size, valueLines.size)
        ensureSpace(bodyPaint.fontSpacing)
        for (i in 0 until maxLines) {
            // 以行为单位：本页放不下则换页，避免被裁半行。
            if (y + bodyPaint.fontSpacing > contentBottom) newPage()
            if (i == 0) {
                canvas.drawText(defect.categoryLabel, col1X, y, bodyPaint)
                canvas.drawText(defect.severityLabel, col2X, y, bodyPaint)
            }
            descLines.getOrNull(i)?.let { canvas.drawText(it, col3X, y, bodyPaint) }
            valueLines.getOrNull(i)?.let { canvas.drawText(it, col4X, y, smallPaint) }
            y += bodyPaint.fontSpacing
        }
        // The row's rule is drawn after the row's last line, at the y that line left behind.
        canvas.drawLine(contentLeft, y, contentRight, y, linePaint)
        y += 6f

        // 缺陷下方附该缺陷的照片条。
        if (defect.photoRelativePaths.isNotEmpty()) {
            drawPhotos(defect.photoRelativePaths, maxCols = 2, indent = 96f)
        }
    }

    private fun drawPhotos(paths: List<String>, maxCols: Int, indent: Float) {
        // 最多画 maxCols 张；逐图解码，解码失败的图跳过，不影响其它。
        val resolved = paths.asSequence().map { it to bitmapFor(it) }
            .filter { it.second != null }
            .take(maxCols)
            .toList()
        if (resolved.isEmpty()) return

        val maxRowHeight = 220f
        // With 4 photos and indent 12: (515 - 12 - 18) / 4 = 121.25 pt. With 2 photos and indent
        // 96: (515 - 96 - 6) / 2 = 206.5 pt. A single photo is capped at 240.
        val colWidth = minOf(
            240f,
            (contentWidth - indent - (resolved.size - 1) * 6f) / resolved.size,
        )
        val scaled = resolved.map { (_, photo) ->
            val bitmap = photo!!
            val scaleW = colWidth / bitmap.width
            val scaleH = maxRowHeight / bitmap.height
            // Takes the smaller scale so the photo fits both limits. A 250×188 bitmap in a 121.25
            // column gives scaleW 0.485 and scaleH 1.17, so it is drawn at 121.25×91.2.
            val scale = minOf(scaleW, scaleH)
            ScaledBitmap(bitmap, bitmap.width * scale, bitmap.height * scale)
        }
        val rowHeight = scaled.maxOf { it.height }
        // rowHeight is at most 220, well under the 708 pt body height, so one page break is always
        // enough.
        if (y + rowHeight > contentBottom) newPage()

        var x = contentLeft + indent
        for (item in scaled) {
            // The top-left corner of the photo is placed at y, the current baseline, so the image
            // extends downward from there.
            canvas.drawBitmap(item.bitmap, null, RectF(x, y, x + item.width, y + item.height), null)
            x += (item.width + 6f)
        }
        // The next baseline also leaves room for the ascent of a body line below the photos.
        y += rowHeight + 6f - bodyPaint.ascent()
    }

    private fun buildValueText(defect: ReportDefectRow, missing: Boolean): String {
        val parts = mutableListOf<String>()
        defect.measuredValueMm?.let { parts.add("实测 $it mm") }
        defect.distanceMm?.let { parts.add("测距 $it mm") }
        if (missing) parts.add("照片缺失")
        if (parts.isEmpty()) return "—"
        return parts.joinToString(" · ")
    }

    private fun bitmapFor(relativePath: String): Bitmap? {
        // containsKey tells a cached null apart from an absent key, so a missing or undecodable
        // file is tried only once across all writers sharing the map.
        if (bitmapCache.containsKey(relativePath)) return bitmapCache[relativePath]
        val bitmap = decodeThumbnail(File(attachmentRoot, relativePath))
        bitmapCache[relativePath] = bitmap
        return bitmap
    }

    /**
     * Subsample 解码，把原图宽度收缩到不超过 256 像素再交给 Canvas 缩放。
     */
    private fun decodeThumbnail(file: File): Bitmap? {
        if (!file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // The bounds-only pass sets outWidth and outHeight to -1 or 0 when the file is not a
        // decodable image; returning here avoids a second decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves until the width fits. For example, 4000 px goes 4000 → 2000 → 1000 → 500 → 250,
        // giving sample 16. Only width is checked, so a very tall image keeps its full height
        // ratio.
        while (bounds.outWidth / sample > 256) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    private fun drawKeyValue(key: String, value: String) {
        ensureSpace(bodyPaint.fontSpacing)
        val prefix = "$key："
        canvas.drawText(prefix, contentLeft, y, labelPaint)
        val prefixWidth = labelPaint.measureText(prefix)
        canvas.drawText(value, contentLeft + prefixWidth, y, bodyPaint)
        // Only the label and value share a line; a value wider than the remaining space is not
        // wrapped.
        y += bodyPaint.fontSpacing + 2f
    }

    /**
     * 按字符宽度折行的段落绘制。遇 '\n' 强制换行，遇超过单行宽度按字符切。
     * 以行为单位：每行单独检查剩余空间，避免把一行的一半漏在底边。
     */
    private fun drawParagraph(text: String, x: Float, maxWidth: Float, paint: Paint, extraGap: Float = 0f) {
        val lines = wrap(text, paint, maxWidth)
        for (line in lines) {
            // 行高用 fontSpacing，放不下则换页。
            if (y + paint.fontSpacing > contentBottom) newPage()
            canvas.drawText(line, x, y, paint)
            y += paint.fontSpacing
        }
        y += extraGap
    }

    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        // A non-positive width returns the text unsplit, which also avoids breakText being asked
        // to fit into zero width.
        if (maxWidth <= 0f) return listOf(text)
        val result = mutableListOf<String>()
        for (paragraph in text.split('\n')) {
            // Blank paragraphs, including an entirely empty text, still yield one empty line, so
            // drawParagraph always moves y down at least one line.
            if (paragraph.isEmpty()) {
                result.add("")
                continue
            }
            var rest = paragraph
            while (rest.isNotEmpty()) {
                val count = paint.breakText(rest, 0, rest.length, true, maxWidth, null)
                // If not even one character fits, breakText returns 0; forcing 1 makes each pass
                // consume a character, so the loop always ends.
                val safe = if (count <= 0) 1 else count
                result.add(rest.substring(0, safe))
                rest = rest.substring(safe)
            }
        }
        return result
    }

    // ---- helpers ----

    private fun formatDateTime(ts: Long): String = dateFormat.format(Date(ts))
    /**
     * The formatter is built at construction, before render can call formatDateTime, and uses the
     * device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    private fun textPaint(size: Float, color: Int, bold: Boolean = false): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = size
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
    }

    private fun strokePaint(width: Float, color: Int): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.strokeWidth = width
            this.style = Paint.Style.STROKE
        }
    }

    /** 缩放后的图片及其绘制尺寸。 */
    private class ScaledBitmap(val bitmap: Bitmap, val width: Float, val height: Float)
}
