/*
 * Renders a debug card for an RTK receiver on a USB serial port and posts probe reports to the
 * sync server. The card keeps its device selection, probe report, busy flags and result messages
 * in remembered state. Chips and buttons write into that state or launch work on the composition's
 * coroutine scope, and the LazyColumn items re-read it to redraw. Selector and baud rate start
 * from the caller's values, or else from values saved through UsbDebugPrefs. uploadRtkReport does
 * the HTTP POST on the IO dispatcher and turns every result, including exceptions, into an
 * UploadOutcome, whose parsed fields are copied back into the report on success.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.data.sync.SharedPreferencesSyncSettingsStore
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncDefaults
import com.galvevan.core.rtk.impl.UsbDeviceEntry
import com.galvevan.core.rtk.impl.UsbProbeReport
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 自动探测时依次尝试的波特率。 */
internal val AUTO_BAUD_RATES = listOf(9600, 38400, 57600, 115200, 460800, 921600)

/**
 * 一体机 USB 串口 RTK 调试卡片。
 **/
@Composable
fun UsbRtkDebugCard(
    initialSelector: String,
    initialBaud: String,
    onSelectorChange: (String) -> Unit,
    /** 样例帧文本，非空时展示。 */
    sampleText: String = "",
    /** 状态行文本，非空时展示。 */
    statusText: String = "",
    /** 「探测 AT」按钮点击回调，为 null 时不显示该按钮。 */
    onAutoProbeClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The same context feeds the prefs store and the discovery, NMEA preview and upload calls
    // below.
    val ctx = LocalContext.current
    // Coroutines launched from this scope belong to the composition and are cancelled when the
    // card leaves it, so a pending upload or preview stops there too.
    val scope = rememberCoroutineScope()
    // remember has no keys, so the saved prefs are read once for the life of this composition;
    // persisted may be null, and then selector and baud fall back to the caller's values alone.
    val memory = remember { UsbDebugPrefs(ctx) }
    val persisted = remember { memory.load() }

    // Replaced on each discovery; the NMEA preview falls back to the first entry's selector when
    // no device is chosen.
    val devices = remember { mutableStateOf<List<UsbDeviceEntry>>(emptyList()) }
    // A null report disables both upload chips and hides the summary item.
    val report = remember { mutableStateOf<UsbProbeReport?>(null) }
    val scanning = remember { mutableStateOf(false) }
    // 设备 / 波特率：优先用传入值（波特率为 115200 视作未指定），否则用上次保存的。
    val currentSelector = remember {
        // A blank initialSelector takes the saved device, or an empty string when nothing was
        // saved.
        mutableStateOf(initialSelector.ifBlank { persisted?.device.orEmpty() })
    }
    val currentBaud = remember {
        // "115200" counts as unspecified: initialBaud "115200" with saved rate 9600 gives "9600";
        // "38400" stays "38400"; blank with nothing saved keeps the blank value.
        mutableStateOf(
            if (initialBaud.isNotBlank() && initialBaud != "115200") initialBaud
            else (persisted?.baudRate?.toString() ?: initialBaud),
        )
    }
    val probing = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Drives the upload chip's label and enabled state and is cleared once the upload call
    // returns.
    val uploading = remember { mutableStateOf(false) }
    val nmeaPreviewing = remember { mutableStateOf(false) }
    // Null hides the preview summary; otherwise it holds either the success line or the failure
    // line built by the preview button.
    val nmeaPreview = remember { mutableStateOf<String?>(null) }
    val verResult = remember { mutableStateOf("VERSION") }
    // Shared by both upload chips; it also carries the prompt shown when no report exists yet.
    val uploadResultMsg = remember { mutableStateOf<String?>(null) }
    val diffBusy = remember { mutableStateOf(false) }
    val diffText = remember { mutableStateOf("") }

    // All rows sit in one LazyColumn with stable keys, so the progress, error and upload items can
    // appear and vanish without disturbing the others.
    Card(modifier = modifier.fillMaxWidth()) {
        LazyColumn(
            // Bounded height: the card sits in the RTK page's vertically scrolling column.
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 标题 + 样例帧 / 状态行 / 动作按钮
            item(key = "hdr") {
                Text(
                    text = "RTK 配置",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))

                // 样例帧块
                if (sampleText.isNotBlank()) {
                    Text(
                        text = "样例帧",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = sampleText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // 调试状态行
                if (statusText.isNotBlank()) {
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // 动作按钮
                if (onAutoProbeClick != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "动作",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    ) {
                        OutlinedButton(
                            onClick = onAutoProbeClick,
                        ) { Text("探测 AT") }
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }

            // 发现 + 上传/波特率并排一行
            item(key = "actions") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Clears any earlier error and replaces the device list with what discovery
                    // returns, all inside the click handler.
                    AssistChip(
                        onClick = {
                            scanning.value = true
                            errorMsg.value = null
                            devices.value = UsbRtkDiagnostics.listDevices(ctx)
                            scanning.value = false
                        },
                        label = { Text("发现串口") },
                        enabled = !scanning.value && !probing.value,
                    )
                    AssistChip(
                        onClick = {
                            val rpt = report.value
                            if (rpt == null) {
                                // Without a report, only the prompt is written and no upload
                                // starts.
                                uploadResultMsg.value = "请先「自动探测」一次"
                            } else {
                                uploading.value = true
                                // The old message is cleared before launching, so only the new
                                // outcome is shown once it arrives.
                                uploadResultMsg.value = null
                                // uploadRtkReport switches to the IO dispatcher itself; the state
                                // writes after it resume on this scope's dispatcher.
                                scope.launch {
                                    val outcome = uploadRtkReport(ctx, rpt)
                                    uploading.value = false
                                    uploadResultMsg.value = outcome.text
                                    // 把服务端解析出的协议 / 质量 / 卫星数 / 位置记入调试偏好
                                    if (outcome.ok) {
                                        // A failed upload leaves the saved result as it was.
                                        memory.saveServerResult(
                                            outcome.protocol,
                                            outcome.qualityText,
                                            outcome.satellites,
                                            outcome.lat,
                                            outcome.lon,
                                            outcome.altM,
                                            outcome.reportId,
                                        )
                                    }
                                }
                            }
                        },
                        label = { Text(if (uploading.value) "上传中…" else "上传上次报告") },
                        enabled = !uploading.value && report.value != null,
                    )
                    // 自动试波特率：逐个候选波特率探测，取首个读到 NMEA 的（否则取字节最多的）。
                    AssistChip(
                        onClick = {
                            probing.value = true
                            scope.launch { BaudSweepProbe(ctx, memory, currentBaud, currentSelector, report, probing).run() }
                        },
                        label = { Text(if (probing.value) "扫描中…" else "波特率扫描") },
                        enabled = !scanning.value && !probing.value,
                    )
                }
            }

            // NMEA 流预览
            item(key = "preview") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // An empty selection falls back to the first discovered device;
                                // with no devices the selector stays blank and the preview stops
                                // below.
                                val sel = currentSelector.value.ifBlank { devices.value.firstOrNull()?.vidPid ?: "" }
                                // A non-numeric baud such as "" or "abc" becomes 115200.
                                val baud = currentBaud.value.toIntOrNull() ?: 115200
                                if (sel.isBlank()) {
                                    nmeaPreview.value = "未选设备"
                                    // Returns before the busy flag is set, so the button never
                                    // shows its scanning label in this case.
                                    return@launch
                                }
                                nmeaPreviewing.value = true
                                // The 8000 ms window matches the "8s" in the button label.
                                val r = previewUsbNmea(ctx, sel, baud, probeMs = 8_000)
                                nmeaPreviewing.value = false
                                nmeaPreview.value = if (r.ok) {
                                    // parsed destructures into position, protocol and quality,
                                    // each of which may be null.
                                    val (pos, proto, q) = r.parsed
                                    val posTxt = when {
                                        // Locale.US keeps a dot as decimal separator on any device
                                        // locale; lat 31.2304 prints as 31.2304000, and altitude
                                        // is added with one decimal only when present.
                                        pos != null -> "\uD83D\uDCCD ${"%.7f".format(java.util.Locale.US, pos.lat)}, ${"%.7f".format(java.util.Locale.US, pos.lon)}" +
                                            (pos.altM?.let { " · ${"%.1f".format(java.util.Locale.US, it)}m" } ?: "")
                                        else -> null
                                    }
                                    // listOfNotNull drops the missing parts, so with no position,
                                    // protocol or quality the text is empty and the low-sample
                                    // hint below is added.
                                    val mainTxt = listOfNotNull(posTxt, proto, q).joinToString(" · ")
                                    val tail = if (r.sentences.isNotEmpty()) " 第一句：${r.sentences.first()}" else ""
                                    // The whole success line, including the first sentence, is cut
                                    // to 200 characters.
                                    val extra = if (mainTxt.isBlank()) " （样本太少，建议先调波特率）" else ""
                                    "✓ ${r.bytesRead}字节$extra $mainTxt$tail".take(200)
                                } else {
                                    "✗ ${r.summary}"
                                }
                            }
                        },
                        enabled = !nmeaPreviewing.value && !probing.value && !scanning.value,
                    ) {
                        Text(if (nmeaPreviewing.value) "扫描中…" else "扫描 NMEA 流（8s）")
                    }
                    OutlinedButton(
                        onClick = {
                            probing.value = true
                            scope.launch { UsbRtkDebugCardProbeCoroutine(ctx, memory, currentBaud, currentSelector, report, probing)(this) }
                        },
                        enabled = !probing.value && !scanning.value,
                    ) { UsbRtkDebugCardReadLabel(probing) }
                }
                // 预览摘要
                nmeaPreview.value?.let {
                    Text(
                        text = "📡 $it",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // 差分回灌试验（经中继把 RTCM 写入串口）
            item(key = "diff") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    OutlinedButton(
                        onClick = {
                            diffBusy.value = true
                            scope.launch { DiffTrial20Job(ctx, currentBaud, currentSelector, diffText, diffBusy).run() }
                        },
                        enabled = !diffBusy.value && !probing.value,
                    ) { with(DiffTrial20ButtonLabel(diffBusy)) { invoke() } }
                    OutlinedButton(
                        onClick = {
                            diffBusy.value = true
                            scope.launch { DiffTrial45Job(ctx, currentBaud, currentSelector, diffText, diffBusy).run() }
                        },
                        enabled = !diffBusy.value && !probing.value,
                    ) { with(DiffTrial45ButtonLabel(diffBusy)) { invoke() } }
                }
                if (diffText.value.isNotBlank()) {
                    Text(text = diffText.value, style = MaterialTheme.typography.bodySmall)
                }
            }

            // 上次报告摘要 + 末尾几行
            item(key = "actions_row") {
                // Shows capture statistics for the current report and at most its last four lines.
                report.value?.let {
                    Text(
                        text = "${it.selector} @${it.baudRate} · ${it.bytesRead}字节 · ${it.lineCount}行 · ${it.rtcmBytes}RTCM\nVERSION 真实反馈: ${verResult.value}",
                    )
                    if (it.lastLines.isNotEmpty()) {
                        Text(
                            text = it.lastLines.takeLast(4).joinToString("\n"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // The progress bar item exists only while discovery is flagged as running.
            if (scanning.value) {
                item(key = "prog") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            // Error and upload messages are appended as their own keyed items at the end of the
            // list, each only while its message is non-null.
            errorMsg.value?.let { item(key = "err") { Text(text = it, color = androidx.compose.ui.graphics.Color(0xFFE57373)) } }
            uploadResultMsg.value?.let { item(key = "upload") { Text(text = it, color = androidx.compose.ui.graphics.Color(0xFF81C784)) } }
        }
    }
}

/** 从 JSON 文本里按键名取字符串值（正则，不做完整解析）。 */
private fun regexValue(body: String, key: String): String? =
    Regex("\\\"$key\\\"\\s*:\\s*\\\"([^\"]*)\\\"").find(body)?.groupValues?.get(1)

/** 从 JSON 文本里按键名取数值（正则，不做完整解析）。 */
private fun regexNumber(body: String, key: String): Double? =
    Regex("\\\"$key\\\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)").find(body)?.groupValues?.get(1)?.toDoubleOrNull()

/**
 * 把一体机探测结果上报到服务端，并把响应里解析出的协议 / 质量 / 卫星数 / 位置带回来。
 */
suspend fun uploadRtkReport(
    context: Context,
    report: UsbProbeReport,
): UploadOutcome = withContext(Dispatchers.IO) {
    // Any exception from URL building, I/O or JSON work falls to getOrElse, so the caller always
    // gets an UploadOutcome.
    runCatching {
        // A throwing or null settings load both yield SyncDefaults.config; with no server configured the
        // upload ends in the exception outcome.
        val cfg: SyncConfig = runCatching {
            SharedPreferencesSyncSettingsStore(context).load() ?: SyncDefaults.config
        }.getOrDefault(SyncDefaults.config) ?: error("未配置同步服务器")
        val baseUrl = cfg.normalizedBaseUrl.trimEnd('/')
        val url = "$baseUrl/rtk/usb/report"
        // The body carries the probe counters and raw capture; rawLines keeps lastLines in their
        // order.
        val body = org.json.JSONObject().apply {
            put("device", report.selector)
            put("vidPid", report.selector)
            put("baudRate", report.baudRate)
            put("bytesRead", report.bytesRead)
            put("lineCount", report.lineCount)
            put("rtcmBytes", report.rtcmBytes)
            put("appVersion", "1.1.9")
            put("versionCode", 156)
            // The timestamp is taken when this request body is built.
            put("capturedAt", System.currentTimeMillis())
            put("rawBase64", report.rawBase64)
            put("rawHex", report.rawHex)
            put("rawLines", org.json.JSONArray().apply {
                report.lastLines.forEach { put(it) }
            })
        }.toString()

        // A URL whose connection is not an HttpURLConnection fails the cast here and ends in the
        // exception outcome.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Connect waits up to 8 s and each read up to 15 s.
        conn.connectTimeout = 8000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Authorization", "Bearer ${cfg.token}")
        // Writing the body sends the request; use closes the stream afterwards.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // responseCode blocks until the server answers.
        val code = conn.responseCode
        // Non-2xx answers are read from errorStream, which may be null; orEmpty then gives an
        // empty text.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // The connection is released only after the body text has been read.
        conn.disconnect()

        if (code in 200..299) {
            // 响应 json 的 parsed 段里带协议 / 质量 / 卫星数 / position，直接显示出来。
            val parsedJson = runCatching { org.json.JSONObject(text) }.getOrNull()
            // optLong defaults to -1, and takeIf keeps only positive ids, so a missing or zero id
            // becomes null and shows as "#?" in the message.
            val reportId = parsedJson?.optLong("id", -1L)?.takeIf { it > 0 }
            val parsedNode = parsedJson?.optJSONObject("parsed")
            val positionNode = parsedNode?.optJSONObject("position")
            // org.json's optString returns the text "null" for a JSON null, so that value is
            // filtered out together with blanks.
            val protocol = parsedNode?.optString("protocol")?.takeIf { it.isNotBlank() && it != "null" }
            // Quality is taken from the position node first and from the parsed node when the
            // position has none.
            val qualityText = positionNode?.optString("qualityText")?.takeIf { it.isNotBlank() && it != "null" }
                ?: parsedNode?.optString("qualityText")?.takeIf { it.isNotBlank() && it != "null" }
            // has and isNull are checked first because optInt returns 0 for an absent key, which
            // would read as zero satellites.
            val satellites = positionNode?.takeIf { it.has("satellites") && !it.isNull("satellites") }?.optInt("satellites")
                ?: parsedNode?.takeIf { it.has("satellites") && !it.isNull("satellites") }?.optInt("satellites")
            // Coordinates come only from the position node; a missing or null key stays null.
            val lat = positionNode?.takeIf { it.has("lat") && !it.isNull("lat") }?.optDouble("lat")
            val lon = positionNode?.takeIf { it.has("lon") && !it.isNull("lon") }?.optDouble("lon")
            val altM = positionNode?.takeIf { it.has("altM") && !it.isNull("altM") }?.optDouble("altM")
            val posSource = positionNode?.optString("source")?.takeIf { it.isNotBlank() && it != "null" }

            // Position text needs both lat and lon; altitude and source are appended only when
            // present.
            val posTxt = if (lat != null && lon != null)
                " · ${"%.7f".format(java.util.Locale.US, lat)}, ${"%.7f".format(java.util.Locale.US, lon)}" +
                (altM?.let { " · ${"%.1f".format(java.util.Locale.US, it)}m" } ?: "") +
                (posSource?.let { " ($it)" } ?: "")
            else ""
            // With no id and no parsed fields the message reads "✓ 已上传 报告#? · 协议 - · - / 卫星 -".
            val msg = "✓ 已上传 报告#${reportId ?: "?"} · 协议 ${protocol ?: "-"} · ${qualityText ?: "-"} / 卫星 ${satellites?.toString() ?: "-"}$posTxt"
            UploadOutcome(
                ok = true,
                text = msg,
                protocol = protocol,
                qualityText = qualityText,
                satellites = satellites,
                lat = lat,
                lon = lon,
                altM = altM,
                reportId = reportId,
            )
        } else {
            // Only ok and message are set here, and the server's reply is cut to its first 160
            // characters.
            UploadOutcome(false, "✗ 上传失败 HTTP $code：${text.take(160)}")
        }
    }.getOrElse { e ->
        UploadOutcome(false, "✗ 上传异常：${e.message ?: e.javaClass.simpleName}")
    }
}
