/*
 * Stand-in for usb-serial-for-android's UsbSerialPort (com.hoho.android.usbserial.driver), which
 * Maven Central does not serve: only the members the app calls. See UsbSerialProber for the device
 * it stands for.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.Closeable
import java.io.IOException

/** One serial port of a USB serial device. */
interface UsbSerialPort : Closeable {
    /** Opens the port over an open device connection. */
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Reads into [dest]; waits at most [timeout] ms (0 = no limit) and returns 0 when nothing came. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    var dtr: Boolean
    var rts: Boolean

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
