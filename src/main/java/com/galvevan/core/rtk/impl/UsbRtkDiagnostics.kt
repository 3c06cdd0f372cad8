/*
 * Opens a USB serial receiver, reads from it for a fixed time or sends it one text command, and
 * turns what arrives into a UsbProbeReport. probe and sendCommand follow the same sequence: get
 * UsbManager, resolve the selector with findDriver, obtain permission through requestPermission if
 * it is missing, open the device and its first port at 8N1, and then read until a wall-clock
 * deadline. Every early exit and every exception goes through failure, so callers always get a
 * report rather than a throw. The finally blocks close the port and then the connection on every
 * path, including the early returns inside try.
 */
package com.galvevan.core.rtk.impl

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.galvevan.core.rtk.parse.NmeaParser
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * USB/RTK 探测工具：列出 USB 串口设备、请求 USB 串口权限，
 * 并短暂捕获 NMEA/RTCM 诊断数据。
 */
object UsbRtkDiagnostics {

    /**
     * Cap in bytes on the raw copy kept for rawBase64 and rawHex. Bytes past the cap are
     * still counted and parsed.
     */
    const val RAW_CAPTURE_LIMIT = 16 * 1024

    fun listDevices(context: Context): List<UsbDeviceEntry> {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        // A throw from the prober yields an empty list instead of propagating.
        val drivers = runCatching {
            UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        }.getOrDefault(emptyList())
        return drivers.map { driver ->
            val device = driver.device
            // Name lookups are wrapped so that a throw becomes null instead of dropping the whole
            // entry.
            UsbDeviceEntry(
                deviceId = device.deviceId,
                vendorId = device.vendorId,
                productId = device.productId,
                productName = runCatching { device.productName }.getOrNull(),
                manufacturerName = runCatching { device.manufacturerName }.getOrNull(),
                driverClass = driver.javaClass.simpleName,
                portCount = driver.ports.size,
                hasPermission = usb.hasPermission(device),
            )
        }
    }

    /**
     * durationMs bounds only the read loop. Opening the device and a permission prompt of up to 20
     * s come before it. All blocking work runs on Dispatchers.IO.
     */
    suspend fun probe(
        context: Context,
        selector: String,
        baudRate: Int,
        durationMs: Long = 5_000L,
    ): UsbProbeReport = withContext(Dispatchers.IO) {
        // Every report's elapsedMs, failures included, is measured from this point.
        val start = System.currentTimeMillis()
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return@withContext failure(selector, baudRate, "设备无 USB 服务", start)

        val target = UsbDeviceSelector.parse(selector)
        val driver = findDriver(usb, target)
            ?: return@withContext failure(selector, baudRate, "未找到 USB 串口设备（${selector.ifBlank { "自动" }}）；先点「扫描设备」确认 VID:PID", start)

        // This may suspend for up to 20 s while the system dialog is shown. A timeout counts as
        // denial.
        if (!usb.hasPermission(driver.device)) {
            val granted = requestPermission(context, usb, driver.device)
            if (!granted) return@withContext failure(selector, baudRate, "USB 权限未授予：请在系统弹窗点「允许」后重试（拔插后需重新授权）", start)
        }

        var connection: UsbDeviceConnection? = null
        var port: UsbSerialPort? = null
        try {
            connection = usb.openDevice(driver.device)
                ?: return@withContext failure(selector, baudRate, "打开 USB 设备失败（可能被占用）", start)
            // Only the first port is used, even when portCount is greater than 1.
            port = driver.ports.firstOrNull()
                ?: return@withContext failure(selector, baudRate, "设备无串口", start)
            port.open(connection)
            // 8 data bits, 1 stop bit, no parity. Only the baud rate comes from the caller.
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // DTR and RTS are set best effort, and failures are ignored.
            runCatching { port.dtr = true }
            runCatching { port.rts = true }

            val readBuffer = ByteArray(4096)
            var totalBytes = 0
            val rawOut = ByteArrayOutputStream()
            val lineBuffer = StringBuilder()
            var nmeaCount = 0
            var rtcmCount = 0
            val sentenceTypes = linkedSetOf<String>()
            val samples = mutableListOf<String>()
            var lastGga: GgaSnapshot? = null
            // The deadline starts after setup, so a device that is slow to open does not shorten
            // the capture.
            val deadline = System.currentTimeMillis() + durationMs

            while (System.currentTimeMillis() < deadline) {
                // Each read waits at most 200 ms. A read exception is treated as 0 bytes, so the
                // loop keeps polling until the deadline instead of aborting.
                val n = runCatching { port.read(readBuffer, 200) }.getOrDefault(0)
                if (n <= 0) continue
                totalBytes += n
                if (rawOut.size() < RAW_CAPTURE_LIMIT) {
                    // This writes only up to the remaining room. For example, with 15000 bytes
                    // stored and n = 4096, it writes min(4096, 16384 − 15000) = 1384 bytes, and
                    // later reads store nothing.
                    rawOut.write(readBuffer, 0, minOf(n, RAW_CAPTURE_LIMIT - rawOut.size()))
                }

                for (i in 0 until n) {
                    // A Kotlin Byte is signed, so the mask maps it to 0..255. For example, −45
                    // becomes 211 (0xD3). The count is per matching byte anywhere in the stream.
                    val b = readBuffer[i].toInt() and 0xff
                    // 0xD3 为 RTCM3 帧头
                    if (b == 0xD3) rtcmCount++
                    val ch = b.toChar()
                    // CR and LF both end a line. The empty-buffer check keeps "\r\n" from
                    // producing an extra empty line.
                    if (ch == '\n' || ch == '\r') {
                        if (lineBuffer.isNotEmpty()) {
                            val line = lineBuffer.toString(); lineBuffer.setLength(0)
                            // Lines shorter than 6 characters are neither sampled nor parsed.
                            if (line.length >= 6) {
                                // This acts as a sliding window that keeps the 8 most recent
                                // lines, so lineCount in the report is never above 8.
                                if (samples.size < 8) samples.add(line) else { samples.removeAt(0); samples.add(line) }
                                val nmea = NmeaParser.parse(line)
                                if (nmea != null) {
                                    nmeaCount++
                                    sentenceTypes.add(nmea.type)
                                    // Any sentence type ending in "GGA" qualifies. lastGga is
                                    // overwritten each time, so the report holds the newest fix.
                                    if (nmea.type.endsWith("GGA")) {
                                        NmeaParser.gga(nmea)?.let {
                                            lastGga = GgaSnapshot(it.utc, it.latDeg, it.lonDeg, it.quality, it.satellitesUsed, it.hdop, it.altitudeM)
                                        }
                                    }
                                }
                            }
                        }
                    } else if (lineBuffer.length < 2048) {
                        // Characters past 2048 in an unterminated line are dropped. The line keeps
                        // its first 2048 characters.
                        lineBuffer.append(ch)
                    }
                }
            }

            val raw = rawOut.toByteArray()
            val diagnostic = if (totalBytes <= 0) "5 秒内无数据：确认波特率（DJI RTK 常见 115200/921600）、线序与接收机是否上电"
            else "收到数据"
            // ok only means bytes arrived. It stays true even when nothing parsed as NMEA, such as
            // at a wrong baud rate.
            UsbProbeReport(
                selector = selector, baudRate = baudRate, ok = totalBytes > 0, message = diagnostic,
                bytesRead = totalBytes, lineCount = samples.size, sentenceCount = nmeaCount, rtcmBytes = rtcmCount,
                nmeaTypes = sentenceTypes.toList(), lastLines = samples.toList(), gga = lastGga,
                elapsedMs = System.currentTimeMillis() - start,
                rawBase64 = Base64.encodeToString(raw, Base64.NO_WRAP),
                rawHex = raw.take(32).joinToString(" ") { "%02X".format(Locale.US, it.toInt() and 0xff) },
            )
        } catch (error: Exception) {
            // Failures from open, setParameters or anything else in the try block end up here, and
            // the partial counts are discarded.
            failure(selector, baudRate, "读取异常：${error.message ?: error::class.java.simpleName}", start)
        } finally {
            // Each close is wrapped separately, so a failing port close still lets the connection
            // close and does not replace the returned report.
            runCatching { port?.close() }
            runCatching { connection?.close() }
        }
    }

    /**
     * Opens the device the same way probe does, writes one line, and collects reply lines for
     * waitMs. NMEA/RTCM counters and gga are always zero or null here.
     */
    suspend fun sendCommand(
        context: Context,
        selector: String,
        baudRate: Int,
        command: String,
        waitMs: Long = 1_500L,
    ): UsbProbeReport = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return@withContext failure(selector, baudRate, "设备无 USB 服务", start)
        val target = UsbDeviceSelector.parse(selector)
        val driver = findDriver(usb, target)
            ?: return@withContext failure(selector, baudRate, "未找到 USB 串口设备", start)
        if (!usb.hasPermission(driver.device)) {
            val granted = requestPermission(context, usb, driver.device)
            if (!granted) return@withContext failure(selector, baudRate, "USB 权限被拒绝", start)
        }
        var connection: UsbDeviceConnection? = null
        var port: UsbSerialPort? = null
        try {
            connection = usb.openDevice(driver.device)
                ?: return@withContext failure(selector, baudRate, "打开 USB 设备失败", start)
            port = driver.ports.firstOrNull()
                ?: return@withContext failure(selector, baudRate, "设备无串口", start)
            port.open(connection)
            port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            runCatching { port.dtr = true }
            runCatching { port.rts = true }

            // The command is trimmed and ends with CRLF. For example, "  FOO " is sent as
            // "FOO\r\n".
            val bytes = (command.trim() + "\r\n").toByteArray(Charsets.US_ASCII)
            port.write(bytes, 2000)

            val lines = mutableListOf<String>()
            val buffer = ByteArray(4096)
            val lineBuffer = StringBuilder()
            val deadline = System.currentTimeMillis() + waitMs
            while (System.currentTimeMillis() < deadline) {
                // Each read waits at most 150 ms. A failure or zero result makes the for loop
                // below run zero times.
                val n = runCatching { port.read(buffer, 150) }.getOrDefault(0)
                for (i in 0 until n) {
                    val ch = buffer[i].toInt().toChar()
                    if (ch == '\n' || ch == '\r') {
                        if (lineBuffer.isNotEmpty()) {
                            val d = lineBuffer.toString().trim()
                            // Lines are trimmed, blank ones are skipped, and at most 40 are kept.
                            // Later lines are discarded.
                            if (d.isNotEmpty() && lines.size < 40) lines.add(d)
                            lineBuffer.setLength(0)
                        }
                    } else if (lineBuffer.length < 512) {
                        lineBuffer.append(ch)
                    }
                }
            }
            // A final fragment that arrived without a line terminator is still reported.
            if (lineBuffer.isNotEmpty() && lines.size < 40) lines.add(lineBuffer.toString().trim())

            // Success means some reply text came back, whatever it says.
            val ok = lines.isNotEmpty()
            val diagnostic = if (!ok) "命令已发送，但未读到响应（设备可能不支持该命令）"
            else "收到响应 ${lines.size} 行"
            UsbProbeReport(
                selector = selector, baudRate = baudRate, ok = ok, message = diagnostic,
                bytesRead = lines.sumOf { it.toByteArray().size }, lineCount = lines.size,
                sentenceCount = 0, rtcmBytes = 0, nmeaTypes = emptyList(),
                lastLines = lines.takeLast(8), gga = null,
                elapsedMs = System.currentTimeMillis() - start,
            )
        } catch (error: Exception) {
            failure(selector, baudRate, "命令失败：${error.message ?: error::class.java.simpleName}", start)
        } finally {
            runCatching { port?.close() }
            runCatching { connection?.close() }
        }
    }

    /**
     * The report's remaining fields take their defaults. ok is always false.
     */
    private fun failure(selector: String, baud: Int, diagnostic: String, start: Long) =
        UsbProbeReport(selector, baud, false, diagnostic, elapsedMs = System.currentTimeMillis() - start)

    /**
     * The prober runs again on each call, so it reflects devices attached right now. It returns
     * null when no serial driver is found or none matches the target.
     */
    private fun findDriver(usb: UsbManager, target: UsbDeviceKey?): UsbSerialDriver? {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        if (drivers.isEmpty()) return null
        // With no target, the first driver found is used.
        if (target == null) return drivers.first()
        // A selector that matches no attached device gives null, so no other device is opened.
        return drivers.firstOrNull { UsbDeviceSelector.matches(target, it.device.vendorId, it.device.productId, it.device.deviceName) }
    }

    /**
     * This returns false on denial or if no answer comes within 20 s. withTimeoutOrNull returns
     * null, which maps to false.
     */
    private suspend fun requestPermission(context: Context, usb: UsbManager, device: UsbDevice): Boolean =
        withTimeoutOrNull(20_000) {
            // The action is unique to this package, so the receiver only reacts to its own
            // permission broadcast.
            val action = "${context.packageName}.RTK_USB_PERMISSION"
            suspendCancellableCoroutine { cont ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent) {
                        if (intent.action != action) return
                        // The receiver unregisters itself on the first matching broadcast.
                        runCatching { ctx?.unregisterReceiver(this) }
                        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        // The isActive check stops a broadcast that arrives after timeout or
                        // cancellation from resuming twice.
                        if (cont.isActive) cont.resume(granted)
                    }
                }
                // On API 33 and later an explicit export flag is required. NOT_EXPORTED together
                // with setPackage keeps the result inside this app.
                val flags = if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
                context.registerReceiver(receiver, IntentFilter(action), flags)
                val intent = Intent(action).setPackage(context.packageName)
                // 系统需向该 PendingIntent 填入授权结果，故须为 MUTABLE
                usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                // A timeout also cancels the coroutine, so the receiver is unregistered even when
                // no broadcast ever arrives.
                cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
            }
        } ?: false
}
