/*
 * Names the link type: USB serial, Bluetooth SPP or BLE, or placeholder.
 */
package com.galvevan.core.rtk.api

enum class TransportKind {
    USB_SERIAL,
    BLUETOOTH_SPP,
    BLUETOOTH_BLE,
    PLACEHOLDER,
}
