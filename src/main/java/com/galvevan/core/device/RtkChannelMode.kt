package com.galvevan.core.device

/**
 * User-configurable actual-channel mode:
 *
 *  - [PLACEHOLDER]  — status-only placeholder.
 *  - [BT_SPP]       — Bluetooth Classic SPP to a paired receiver.
 *  - [USB_SERIAL]   — USB OTG serial to a receiver.
 */
enum class RtkChannelMode { BT_SPP, USB_SERIAL, PLACEHOLDER }
