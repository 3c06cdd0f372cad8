/*
 * Stand-in for usb-serial-for-android's UsbSerialProber (com.hoho.android.usbserial.driver), which
 * Maven Central does not serve. A plain device stand-in: every USB device that Android's UsbManager
 * lists (on Robolectric, one added through ShadowUsbManager) gets a driver with one port, and that
 * port reads the receiver's bytes from the file named by the system property
 * "usbserial.stub.input" (an NMEA log, say), one line every 100 ms like a 10 Hz receiver; at the
 * end of the file it stays silent. Bytes written to the port are taken and dropped.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths

/** Finds the serial drivers of the attached USB devices. */
class UsbSerialProber private constructor() {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.map { FileSerialDriver(it) }

    companion object {
        /** System property naming the file the ports read. */
        const val INPUT_PROPERTY = "usbserial.stub.input"

        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}

private class FileSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(FileSerialPort())
}

private class FileSerialPort : UsbSerialPort {
    private var input: InputStream? = null
    private var nextLineAtMs = 0L
    override var dtr = false
    override var rts = false

    override fun open(connection: UsbDeviceConnection) {
        if (input != null) throw IOException("Already open")
        val path = System.getProperty(UsbSerialProber.INPUT_PROPERTY)
            ?: throw IOException("${UsbSerialProber.INPUT_PROPERTY} is not set")
        input = BufferedInputStream(Files.newInputStream(Paths.get(path)))
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        openInput()
        require(baudRate > 0) { "Invalid baud rate: $baudRate" }
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val stream = openInput()
        val limitMs = if (timeout > 0) timeout.toLong() else Long.MAX_VALUE
        val waitMs = nextLineAtMs - System.currentTimeMillis()
        if (waitMs > 0) {
            Thread.sleep(minOf(waitMs, limitMs))
            if (waitMs > limitMs) return 0
        }
        var n = 0
        while (n < dest.size) {
            val b = stream.read()
            if (b < 0) break
            dest[n++] = b.toByte()
            if (b == '\n'.code) break
        }
        if (n == 0) {
            // End of the log: a silent receiver, so the read just times out.
            Thread.sleep(minOf(limitMs, SILENT_WAIT_MS))
            return 0
        }
        nextLineAtMs = System.currentTimeMillis() + LINE_INTERVAL_MS
        return n
    }

    override fun write(src: ByteArray, timeout: Int) {
        openInput()
    }

    override fun close() {
        val stream = input ?: throw IOException("Already closed")
        input = null
        stream.close()
    }

    private fun openInput(): InputStream = input ?: throw IOException("Port not open")

    private companion object {
        const val LINE_INTERVAL_MS = 100L
        const val SILENT_WAIT_MS = 500L
    }
}
