/*
 * The MauveImx board's built-in RTK channel: a receiver on one fixed USB device path at 115200
 * baud. The debug receiver falls back to these when a command names no device or baud rate.
 */
package com.galvevan.core.rtk.impl

/** Fixed USB device path and baud rate of the built-in RTK receiver. */
object MauveImxRtkChannel {
    /** USB device name of the built-in receiver, usable as a [UsbDeviceSelector] name selector. */
    const val FIXED_USB_PATH = "/dev/bus/usb/001/014"

    const val DEFAULT_BAUD = 115_200
}
