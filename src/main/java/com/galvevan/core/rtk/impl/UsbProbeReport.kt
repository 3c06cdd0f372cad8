/*
 * Holds the outcome of a USB serial probe at one baud rate and renders it as multi-line text for
 * display.
 */
package com.galvevan.core.rtk.impl

data class UsbProbeReport(
    val selector: String,
    val baudRate: Int,
    val ok: Boolean,
    val message: String,
    val bytesRead: Int = 0,
    val lineCount: Int = 0,
    val sentenceCount: Int = 0,
    val rtcmBytes: Int = 0,
    val nmeaTypes: List<String> = emptyList(),
    val lastLines: List<String> = emptyList(),
    val gga: GgaSnapshot? = null,
    val elapsedMs: Long = 0,
    val rawBase64: String = "",
    val rawHex: String = "",
) {
    fun toDisplayText(): String = buildString {
        append(if (ok) "✓ " else "✗ ")
        append(message)
        // A blank selector is shown as the automatic placeholder.
        append("\n设备=${selector.ifBlank { "(自动)" }}  波特率=$baudRate  用时=${elapsedMs}ms")
        append("\n字节=$bytesRead  行=$lineCount  NMEA=$sentenceCount  RTCM=${rtcmBytes}B")
        // The hex, sentence-type, GGA and recent-line sections appear only when they have content.
        if (rawHex.isNotBlank()) append("\nHEX(前32B)=$rawHex")
        if (nmeaTypes.isNotEmpty()) append("\n语句类型=${nmeaTypes.joinToString(",")}")
        gga?.let {
            append("\n")
            append(it.summary())
        }
        if (lastLines.isNotEmpty()) {
            append("\n最近原始行：")
            // Each recent line is indented and cut to 96 characters.
            lastLines.forEach { append("\n  ${it.take(96)}") }
        }
    }
}
