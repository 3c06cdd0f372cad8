/*
 * Lists the phone's bonded Bluetooth devices and probes one of them over a Classic SPP link. The
 * probe opens the transport, collects NMEA text lines in a background coroutine for a fixed
 * window, and then builds a UsbProbeReport. The collector and the report builder share the sample
 * buffer, the sentence-type set, the parsed-sentence count and the latest GGA fix. The collector
 * job is cancelled before the report reads them, and the transport and scope are always released
 * in finally.
 */
package com.galvevan.core.rtk.impl

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.parse.NmeaParser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * RTK 接收机蓝牙链路的枚举 + 探测。
 *
 * 蓝牙走 Classic SPP（NMEA 串流），这里枚举的是**已在系统蓝牙里配对**的设备；
 * 探测则现连并采样。
 */
object BtRtkDiagnostics {

    /**
     * 列出**已配对**的蓝牙设备。无蓝牙 / 未开启 / 无权限 → 空。
     */
    @SuppressLint("MissingPermission")
    fun listBonded(context: Context): List<BtDeviceEntry> {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return emptyList()
        val adapter = mgr.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // The bonded-device read is wrapped so a SecurityException or similar failure yields an
        // empty list. Each name is read separately, so an unreadable name becomes null and the
        // device is still listed.
        return runCatching {
            adapter.bondedDevices.orEmpty().map { d ->
                BtDeviceEntry(
                    name = runCatching { d.name }.getOrNull(),
                    address = d.address,
                    bonded = true,
                    type = when (d.type) {
                        // Any type outside these three constants, including the unknown type,
                        // falls to the unknown label.
                        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典"
                        BluetoothDevice.DEVICE_TYPE_LE -> "BLE"
                        BluetoothDevice.DEVICE_TYPE_DUAL -> "双模"
                        else -> "未知"
                    },
                )
            }.sortedBy { it.name ?: it.address }
        }.getOrElse { emptyList() }
    }

    /**
     * 现连 [address] 采样 [durationMs]，产出 [UsbProbeReport]。
     */
    @SuppressLint("MissingPermission")
    suspend fun probe(
        context: Context,
        address: String,
        durationMs: Long = 5_000,
    ): UsbProbeReport {
        // A blank address returns at once without creating a transport, so nothing needs closing.
        if (address.isBlank()) {
            return UsbProbeReport(
                selector = address, baudRate = 0, ok = false,
                message = "未指定蓝牙设备地址（先点「刷新已配对」）",
                elapsedMs = 0,
            )
        }
        val transport = BluetoothSppRtkTransport(context)
        // This scope is separate from the caller's and is cancelled in finally, so the collector
        // cannot outlive the probe.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val lines = ArrayList<String>()
        val types = LinkedHashSet<String>()
        var total = 0
        var gga: GgaSnapshot? = null
        val t0 = System.currentTimeMillis()
        return try {
            val open = transport.open(TransportConfig(deviceName = address))
            // Returning from inside try still runs finally, which closes the half-opened
            // transport.
            if (open is Outcome.Failure) {
                return UsbProbeReport(
                    selector = address, baudRate = 0, ok = false,
                    message = "连接失败：" + (open.reason.detail ?: open.reason.code),
                    elapsedMs = System.currentTimeMillis() - t0,
                )
            }
            val job = scope.launch {
                transport.lines.collect { line ->
                    val s = line.text.trim()
                    if (s.isEmpty()) return@collect
                    // Keeps only the last 8 non-empty lines: the 9th line evicts the first. Lines
                    // are buffered before parsing, so unparseable text still counts toward
                    // connected.
                    if (lines.size >= 8) lines.removeAt(0)
                    lines.add(s)
                    val n = NmeaParser.parse(s) ?: return@collect
                    // Only sentences that NmeaParser accepts are counted and typed.
                    total++
                    types.add(n.type)
                    // Matches any talker prefix, for example GPGGA or GNGGA. Each later GGA
                    // overwrites the earlier snapshot, so the report holds the newest fix.
                    if (n.type.endsWith("GGA")) {
                        NmeaParser.gga(n)?.let {
                            gga = GgaSnapshot(it.utc, it.latDeg, it.lonDeg, it.quality, it.satellitesUsed, it.hdop, it.altitudeM)
                        }
                    }
                }
            }
            delay(durationMs)
            // Stops collection before the buffers are read for the report.
            job.cancelAndJoin()

            val elapsed = System.currentTimeMillis() - t0
            // Connected means at least one non-empty line arrived, parsed or not.
            val connected = lines.isNotEmpty()
            val statusText = lines.joinToString("\n")
            UsbProbeReport(
                selector = address,
                baudRate = 0,
                ok = connected,
                message = if (connected) "收到数据（蓝牙 SPP）"
                else "5 秒内无数据：确认设备在 SPP 模式、已配对并上电",
                bytesRead = statusText.toByteArray(Charsets.UTF_8).size,
                lineCount = lines.size,
                sentenceCount = total,
                rtcmBytes = 0,
                nmeaTypes = types.toList(),
                lastLines = lines.toList(),
                gga = gga,
                elapsedMs = elapsed,
                rawBase64 = Base64.encodeToString(statusText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP),
                rawHex = statusText.toByteArray(Charsets.UTF_8).take(32)
                    .joinToString(" ") { "%02X".format(Locale.US, it.toInt() and 0xFF) },
            )
        } catch (e: Exception) {
            // Any exception becomes a not-connected report that carries its message, or the class
            // name when there is no message.
            UsbProbeReport(
                selector = address, baudRate = 0, ok = false,
                message = "探测异常：" + (e.message ?: e::class.java.simpleName),
                elapsedMs = System.currentTimeMillis() - t0,
            )
        } finally {
            // A failing close is swallowed so that scope.cancel still runs.
            runCatching { transport.close() }
            scope.cancel()
        }
    }
}
