package com.galvevan.core.device

/** Resolved actual channel kind. */
enum class RtkChannelKind { PLACEHOLDER, USB_SERIAL, BLUETOOTH_SPP, BLUETOOTH_BLE }
