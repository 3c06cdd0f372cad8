/*
 * Fixed A4 page geometry, photo caps and table column widths for the inspection report renderer.
 * Sizes are in points, except MAX_THUMB_WIDTH_PX, which is in pixels. The renderer class below
 * writes the report through PageWriter into an Android PdfDocument.
 */
package com.galvevan.feature.inspection.report

import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.report.InspectionReportModel
import java.io.File
import java.io.FileOutputStream

/** A4 portrait, 595×842 pt. */
private const val A4_WIDTH = 595f
private const val A4_HEIGHT = 842f

private const val MARGIN = 40f
private const val RUNNING_HEADER_H = 24f
private const val FOOTER_H = 30f

private const val MAX_PHOTOS_PER_DEFECT = 2
private const val MAX_PHOTOS_PER_POINT = 4
private const val MAX_THUMB_WIDTH_PX = 256
private const val PHOTO_DRAW_MAX_W = 240f
private const val PHOTO_DRAW_MAX_H = 220f

private const val COL1_W = 56f
private const val COL2_W = 40f
private const val COL4_W = 150f

/**
 * 巡检报告 PDF 渲染：经 [PageWriter] 以 Android [PdfDocument] 分页绘制，写入 [target]。
 *
 * 先排一遍版得出总页数，再带「共 N 页」正式排版；两遍共用同一缩略图缓存。
 */
class InspectionReportPdfRenderer {

    /** 渲染 [model] 到 [target]；照片按 [attachmentRoot] 下的相对路径读取。失败为 IoError。 */
    fun render(model: InspectionReportModel, attachmentRoot: File, target: File): Outcome<File> = try {
        val bitmapCache = HashMap<String, Bitmap?>()
        val probe = PdfDocument()
        val totalPages = try {
            PageWriter(probe, model, attachmentRoot, bitmapCache, null).apply { render() }.pageCount
        } finally {
            probe.close()
        }
        val document = PdfDocument()
        try {
            PageWriter(document, model, attachmentRoot, bitmapCache, totalPages).render()
            target.parentFile?.mkdirs()
            FileOutputStream(target).use { document.writeTo(it) }
        } finally {
            document.close()
        }
        Outcome.Ok(target)
    } catch (e: Throwable) {
        Outcome.Failure(FailureReason("IoError", e.message))
    }
}
