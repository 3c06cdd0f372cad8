package com.galvevan.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for PdfDocument's native PDF engine, which Robolectric lacks: pages are drawn onto a
 * bitmap canvas and writeTo emits a minimal PDF naming the page count.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) {
        pages++
    }

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n% pages: $pages\n%%EOF\n".toByteArray())
    }

    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(
            nativeDocument: Long, pageWidth: Int, pageHeight: Int,
            contentLeft: Int, contentTop: Int, contentRight: Int, contentBottom: Int,
        ): Long {
            // A canvas over a page-sized bitmap stands in for the PDF page's native canvas.
            val canvas = Canvas(Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888))
            canvases.add(canvas)
            return ReflectionHelpers.callInstanceMethod(canvas, "getNativeCanvasWrapper")
        }

        private val canvases = mutableListOf<Canvas>()
    }
}
