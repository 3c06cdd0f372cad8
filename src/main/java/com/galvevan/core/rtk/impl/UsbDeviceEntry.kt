/*
 * Describes one USB serial candidate and derives two display strings from its stored fields: a
 * zero-padded hex vendor:product pair and a one-line dropdown label.
 */
package com.galvevan.core.rtk.impl

import java.util.Locale

/**
 * 一项 USB 串口候选。
 */
data class UsbDeviceEntry(
    val deviceId: Int,
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val manufacturerName: String?,
    val driverClass: String,
    val portCount: Int,
    val hasPermission: Boolean,
) {
    /** "1a86:7523" 风格，十六进制 4 位宽。 */
    val vidPid: String get() = "%04x:%04x".format(Locale.US, vendorId, productId)

    /** 节点下拉展示用的简短标签。按优先级：产品名 → 厂商名 → "USB 串口"。 */
    val label: String get() = buildString {
        append(vidPid)
        append(" · ")
        // A null product name falls back to the manufacturer name, then to the fixed text.
        append(productName ?: manufacturerName ?: "USB 串口")
        append(" · ")
        // Keeps only the text after the last dot, so "a.b.FooDriver" shows as "FooDriver".
        append(driverClass.substringAfterLast('.'))
        append(" · ")
        append(portCount)
        append(" 口")
        if (!hasPermission) append(" · 未授权")
    }
}
