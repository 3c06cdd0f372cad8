/*
 * Holds one Bluetooth device record and formats it as a single display label, with a placeholder
 * when the name is null.
 */
package com.galvevan.core.rtk.impl

/**
 * 蓝牙设备条目。
 *
 * [type] 记录设备类别。
 */
data class BtDeviceEntry(
    val name: String?,
    val address: String,
    val bonded: Boolean,
    val type: String,
) {
    val label: String get() = "${name ?: "(未命名)"} · $address · $type"
}
