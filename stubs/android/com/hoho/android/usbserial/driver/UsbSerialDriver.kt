/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver (com.hoho.android.usbserial.driver), which
 * Maven Central does not serve: only the members the app calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A driver bound to one USB device, with its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
