/*
 * The USB debug card's NMEA stream preview: reads the port for a while through
 * UsbRtkDiagnostics.probe and boils the capture down to position, protocol and fix quality.
 */
package com.galvevan.app.ui

import android.content.Context
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics

/** 预览中解出的位置（度 / 米）。 */
data class NmeaPreviewPosition(val lat: Double, val lon: Double, val altM: Double?)

/**
 * NMEA 流预览结果：[parsed] 依次为位置、协议、解状态（各自可空），[sentences] 为最近原始行，
 * [summary] 为探测的说明文字。
 */
data class UsbNmeaPreview(
    val ok: Boolean,
    val bytesRead: Int,
    val sentences: List<String>,
    val parsed: Triple<NmeaPreviewPosition?, String?, String?>,
    val summary: String,
)

/** 以 [baudRate] 读取 [selector] 指定串口 [probeMs] 毫秒，并解析出预览。 */
suspend fun previewUsbNmea(context: Context, selector: String, baudRate: Int, probeMs: Long): UsbNmeaPreview {
    val r = UsbRtkDiagnostics.probe(context, selector, baudRate, probeMs)
    val gga = r.gga
    val lat = gga?.latDeg
    val lon = gga?.lonDeg
    val pos = if (lat != null && lon != null) NmeaPreviewPosition(lat, lon, gga.altitudeM) else null
    val protocol = when {
        r.sentenceCount > 0 -> "NMEA ${r.nmeaTypes.joinToString(",")}"
        r.rtcmBytes > 0 -> "RTCM3"
        else -> null
    }
    return UsbNmeaPreview(r.ok, r.bytesRead, r.lastLines, Triple(pos, protocol, gga?.qualityText), r.message)
}
