/*
 * Map enum names to short Chinese status labels.
 */
package com.galvevan.feature.inspection

/**
 * Unrecognised kinds all collapse to the placeholder label.
 */
internal fun channelLabel(kind: String): String = when (kind) {
    "USB_SERIAL" -> "USB"
    "BLUETOOTH_SPP" -> "蓝牙"
    else -> "占位"
}

internal fun channelStateLabel(state: String): String = when (state) {
    "IDLE" -> "待启动"
    "CONNECTING" -> "连接中"
    "CONNECTED" -> "已连接"
    "ERROR" -> "失败"
    else -> state
}
