/*
 * Runs a timed differential-correction trial over a USB serial receiver. It reads the saved relay
 * settings, opens the serial port, optionally switches the receiver to rover mode, connects to the
 * correction relay and pumps every received RTCM chunk into the port. Two coroutines run side by
 * side on a private IO scope: one writes corrections and counts the bytes, the other parses NMEA
 * lines and keeps the latest GGA fix quality and satellite count. After the countdown, the report
 * is built from those shared variables, and the finally block tears everything down on every path,
 * including early returns.
 */
package com.galvevan.app.ui

import android.content.Context
import com.galvevan.core.common.Outcome
import com.galvevan.core.device.SharedPreferencesRtkChannelStore
import com.galvevan.core.rtk.api.RelayConfig
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.impl.DefaultRelayCorrectionSource
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import com.galvevan.core.rtk.impl.UsbSerialRtkTransport
import com.galvevan.core.rtk.impl.UsbWriteStats
import com.galvevan.core.rtk.parse.NmeaParser
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** USB 模式差分试水：把差分接好，看效果验证 ROVER + 中继回灌打通。 */
object UsbRtkDiffTrial {

    /**
     * ok is true only when at least one correction byte reached the port; text is the one-line
     * summary shown to the user.
     */
    data class Report(val ok: Boolean, val text: String)

    /**
     * @param onProgress 回灌期间周期性回调进度文案
     */
    suspend fun run(
        context: Context,
        selector: String,
        baudRate: Int,
        seconds: Int = 20,
        autoRover: Boolean = false,
        onProgress: (String) -> Unit = {},
    ): Report {
        // A store that throws is treated like having no saved config, so the token check below
        // reports it instead of an exception.
        val cfg = runCatching { SharedPreferencesRtkChannelStore(context).load() }.getOrNull()
        val relayBase = cfg?.correction?.relayBaseUrl ?: "https://relay.demo.example"
        val token = cfg?.correction?.relayToken.orEmpty()
        if (token.isBlank()) return Report(false, "✗ 中继 token 为空：先在设置里保存一次中继配置")
        val uri = runCatching { URI(relayBase.trim()) }.getOrNull()
            ?: return Report(false, "✗ 中继地址非法：$relayBase")
        val host = uri.host ?: return Report(false, "✗ 中继地址缺主机：$relayBase")
        val tls = uri.scheme.equals("https", ignoreCase = true)
        val port = if (uri.port > 0) uri.port else if (tls) 443 else 80

        val transport = UsbSerialRtkTransport(context)
        val source = DefaultRelayCorrectionSource()
        // SupervisorJob keeps a failure in one pump coroutine from cancelling the other.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val written = AtomicLong(0L)
        val fix = AtomicReference<Pair<Int?, Int?>>(null to null)
        val jobs = mutableListOf<Job>()

        return try {
            // A blank selector is passed as null in the TransportConfig.
            when (val opened = transport.open(TransportConfig(baudRate, selector.takeIf { it.isNotBlank() }))) {
                is Outcome.Failure -> Report(false, "✗ 打开串口失败：${opened.reason.detail ?: opened.reason.code}")
                else -> {
                    // 自动切 ROVER：发 "MODE ROVER" + SAVECONFIG，失败忽略
                    if (autoRover) {
                        // Each command is wrapped on its own, so a failing MODE ROVER still lets
                        // SAVECONFIG be tried.
                        runCatching { UsbRtkDiagnostics.sendCommand(context, selector, baudRate, "MODE ROVER", 800) }
                        runCatching { UsbRtkDiagnostics.sendCommand(context, selector, baudRate, "SAVECONFIG", 800) }
                    }
                    // 连中继并把 RTCM 回灌泵送到串口
                    val r = source.connect(RelayConfig(host, port, "/rtcm", token, tls))
                    // This return still runs the finally block, so the already opened port is
                    // closed.
                    if (r is Outcome.Failure) return Report(false, "✗ 连中继失败：${r.reason.detail ?: r.reason.code}")

                    jobs += scope.launch {
                        source.corrections.collect { bytes ->
                            if (transport.write(bytes) is Outcome.Ok) written.addAndGet(bytes.size.toLong())
                        }
                    }
                    jobs += scope.launch {
                        transport.lines.collect { line ->
                            val s = NmeaParser.parse(line.text) ?: return@collect
                            // endsWith matches any talker prefix, for example GPGGA or GNGGA.
                            if (s.type.endsWith("GGA")) {
                                // Each GGA overwrites the previous values, so the report shows the
                                // last fix seen.
                                NmeaParser.gga(s)?.let { g -> fix.set(g.quality to g.satellitesUsed) }
                            }
                        }
                    }
                    // 注入期：每秒进度回调
                    for (i in 1..seconds) {
                        // The loop only paces the trial; both pumps keep running meanwhile, so
                        // each progress line shows the bytes written so far.
                        delay(1_000)
                        onProgress("回灌中 $i/${seconds}s · 已写入 ${written.get()} 字节")
                    }
                    val writtenBytes = written.get()
                    val (quality, satsUsed) = fix.get()
                    val got = writtenBytes > 0
                    // Codes follow NMEA GGA fix quality, where 4 is RTK fixed and 5 is RTK float.
                    val qLabel = when (quality) {
                        null -> "未收到 GGA"
                        0 -> "无效"; 1 -> "单点"; 2 -> "差分"; 4 -> "固定解"; 5 -> "浮动解"
                        else -> "未知($quality)"
                    }
                    val sats = satsUsed ?: "-"
                    val verdict = if (got) "✓ " else "✗ "
                    // Bytes written while quality stays 1 means corrections arrive but the
                    // receiver is not applying them.
                    val hint = if (got && quality == 1) "（仍单点：确认接收机在 Rover 模式）" else ""
                    Report(
                        ok = got,
                        text = "${verdict}回灌 ${seconds}s：写入 $writtenBytes 字节 · 解状态 $qLabel · 卫星 $sats$hint",
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Report(false, "✗ 回灌异常：${t.message ?: t.javaClass.simpleName}")
        } finally {
            // Cleanup runs after success, early return or exception alike, and each close is
            // guarded so one failure does not skip the rest.
            jobs.forEach { it.cancel() }
            runCatching { source.close() }
            runCatching { transport.close() }
            scope.cancel()
            UsbWriteStats.reset()
        }
    }
}
