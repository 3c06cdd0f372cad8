/*
 * Holds the last recorded USB device, baud rate and fix result, and renders them as one status
 * line in which each optional field appears only when present, after a " · " separator.
 */
package com.galvevan.app.ui

import java.util.Locale

data class UsbDebugMemo(
    val device: String,
    val baudRate: Int,
    val protocol: String?,
    val qualityText: String?,
    val satellites: Int?,
    val lat: Double?,
    val lon: Double?,
    val altM: Double?,
    val reportId: Long?,
    val updatedAt: Long,
) {
    fun summary(): String = buildString {
        append("上次成功：")
        append(device.ifBlank { "-" })
        append(" @")
        append(baudRate)
        if (!protocol.isNullOrBlank()) {
            append(" · ")
            append(protocol)
        }
        if (qualityText != null) {
            append(" · ")
            append(qualityText)
        }
        if (satellites != null) {
            append(" · 卫星 ")
            append(satellites)
        }
        if (lat != null && lon != null) {
            append(" · ")
            // Locale.US keeps a dot as the decimal separator on every device.
            append("%.7f, %.7f".format(Locale.US, lat, lon))
        }
        if (altM != null) {
            append(" · ")
            append("%.1fm".format(Locale.US, altM))
        }
        if (reportId != null) {
            append(" · 报告#")
            append(reportId)
        }
    }
}
