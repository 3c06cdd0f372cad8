/*
 * Turns a broadcast's "cmd" extra into a diagnostic or configuration action on the USB RTK
 * receiver stack and reports the result as text. onReceive reads the shared extras (USB device
 * path, baud) with defaults and loads the stored channel config once. It then launches an IO
 * coroutine that picks a branch by cmd, builds a result string and passes it to publish. publish
 * logs the string between BEGIN/END markers and overwrites debug/last.txt. Only "rtk" and "pick"
 * persist anything: the channel store and the "debug_ui" preferences respectively.
 */
package com.galvevan.app.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import com.galvevan.app.GalveVanApplication
import com.galvevan.app.ui.UsbRtkDiffTrial
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.rtk.api.NtripProtocol
import com.galvevan.core.rtk.impl.MauveImxRtkChannel
import com.galvevan.core.rtk.impl.UsbRtkDiagnostics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 调试指令入口——无需人工点击，供自动化直接驱动真机。
 *
 * 用法：广播附带 `--es cmd state`
 * cmd ∈ { state, probe, trial, send, pick, rtk, start, stop }，附加 extra（仅 send）：--es text ^SYSTEMCONFIG(...)
 * 可选参数：--es usb /dev/bus/usb/001/014  --ei baud 115200  --ei seconds 30  --ez rover true
 *
 * 结果双通道输出：
 *  1) 写入外部文件目录下的 debug/last.txt；
 *  2) 以 Log.i(TAG) 逐行写入，以 BEGIN/END 包围。
 */
class DebugReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing cmd defaults to "state", and trimming plus lowercasing make " STATE " match.
    val cmd = intent.getStringExtra("cmd")?.trim()?.lowercase() ?: "state"
    val usb = intent.getStringExtra("usb") ?: MauveImxRtkChannel.FIXED_USB_PATH
    val baud = intent.getIntExtra("baud", MauveImxRtkChannel.DEFAULT_BAUD)
    val app = context.applicationContext as GalveVanApplication
    val store = app.container.rtkChannelStore
    // A failing load leaves cfg null, so "state" still reports, printing null for the channel and
    // correction fields.
    val cfg = runCatching { store.load() }.getOrNull()
    // 诊断指令可能较慢，放到后台协程执行
    CoroutineScope(Dispatchers.IO).launch {
      val text = when (cmd) {
        "state" -> buildString {
          appendLine("version=1.1.9 vc=156")
          appendLine("channel=${cfg?.mode} usb=$usb baud=$baud correction=${cfg?.correction?.mode}")
          // Engine access is guarded so a failure yields a report full of nulls instead of no
          // report.
          val s = runCatching { app.container.rtkSessionEngine.state.value }.getOrNull()
          appendLine("session.running=${s?.running} channel=${s?.channel} link=${s?.linkState} quality=${s?.signal?.quality} sats=${s?.signal?.satellitesUsed}")
          append("correction=${s?.correction}")
        }
        "probe" -> {
          val r = UsbRtkDiagnostics.probe(context, usb, intent.getIntExtra("baud", baud), 5000L)
          runCatching {
            // The raw capture is saved beside last.txt; a write failure is ignored so the text
            // report still publishes.
            val dir = File(context.getExternalFilesDir(null), "debug").apply { mkdirs() }
            File(dir, "raw.b64").writeText(r.rawBase64)
          }
          // Decodes the capture as UTF-8 and keeps only newline, carriage return and space through
          // tilde, capped at 900 characters, so binary bytes drop out; a decode failure gives an
          // empty TEXT.
          val ascii = runCatching {
            String(
              Base64.decode(r.rawBase64, Base64.DEFAULT),
              Charsets.UTF_8
            ).filter { it == '\n' || it == '\r' || it in ' '..'~' }.take(900)
          }.getOrElse { "" }
          r.toDisplayText() + "\nTEXT=$ascii"
        }
        "trial" -> {
          // The duration is clamped to 10..120, so 5 becomes 10, 300 becomes 120, and a missing
          // extra gives 30.
          val seconds = intent.getIntExtra("seconds", 30).coerceIn(10, 120)
          val rtk = intent.getBooleanExtra("rover", true)
          UsbRtkDiffTrial.run(
            context, usb, baud, seconds, rtk, onProgress = { Log.i(TAG, "PROGRESS $it") }
          ).text
        }
        "stop" -> runBlocking {
          app.container.rtkSessionEngine.stop()
          "stopped"
        }
        "start" -> runBlocking {
          val outcome = app.container.rtkSessionEngine.start()
          // State is read right after start returns, so it shows the session at that moment only.
          val s = app.container.rtkSessionEngine.state.value
          "start=$outcome\nrunning=${s.running} link=${s.linkState} quality=${s.signal?.quality} corr=${s.correction.state} bytes=${s.correction.bytesReceived}"
        }
        "send" -> {
          val textToSend = intent.getStringExtra("text") ?: ""
          // Missing or blank text returns an error without opening the device.
          if (textToSend.isBlank()) "✗ 缺少 --es text" else {
            val rep = UsbRtkDiagnostics.sendCommand(context, usb, baud, textToSend, waitMs = 1800)
            (if (rep.ok) "✓ " else "✗ ") + textToSend + " → " + rep.lastLines.joinToString(" | ")
          }
        }
        "pick" -> {
          // 登记调试选中实体。键：tube:<tag> / seg:<segmentId>。
          // 需打开预览 3D 才生效。
          val item = intent.getStringExtra("item") ?: ""
          if (item.isBlank()) "✗ 缺少 --es item（如 tube:CBL-115-01 或段名）"
          else {
            // apply() saves asynchronously; the reply does not wait for the write.
            context.getSharedPreferences("debug_ui", Context.MODE_PRIVATE)
              .edit().putString("debug_pick", item).apply()
            "✓ 已登记调试选中：$item（打开预览 3D 后生效）"
          }
        }
        "rtk" -> {
          // 远程配置 RTK 差分参数，写入配置后重载会话
          // --es mode ntrip|relay|off  --es host/mount/user/pass  --ei port  --ez gga
          // --es relay <url> --es token <tok>  --es usb <dev>  --ei baud <n>
          val prev = store.load()
          // Any mode other than "off" or "relay", including a missing one, selects direct NTRIP.
          val m = intent.getStringExtra("mode")?.trim()?.lowercase(Locale.US) ?: "ntrip"
          // Each branch copies the stored correction and overrides only extras that are present,
          // so "off" keeps the saved host and relay settings. A present "protocol" of exactly "v1"
          // gives V1, and any other value gives V2.
          val corr = when (m) {
            "off" -> prev.correction.copy(mode = RtkCorrectionMode.NONE)
            "relay" -> prev.correction.copy(
              mode = RtkCorrectionMode.SERVER_RELAY,
              relayBaseUrl = intent.getStringExtra("relay") ?: prev.correction.relayBaseUrl,
              relayToken = intent.getStringExtra("token") ?: prev.correction.relayToken,
            )
            else -> prev.correction.copy(
              mode = RtkCorrectionMode.DIRECT_NTRIP,
              ntripHost = intent.getStringExtra("host") ?: prev.correction.ntripHost,
              ntripPort = intent.getIntExtra("port", prev.correction.ntripPort),
              ntripMountPoint = intent.getStringExtra("mount") ?: prev.correction.ntripMountPoint,
              ntripUser = intent.getStringExtra("user") ?: prev.correction.ntripUser,
              ntripPassword = intent.getStringExtra("pass") ?: prev.correction.ntripPassword,
              ntripProtocol = intent.getStringExtra("protocol")
                ?.let { if (it == "v1") NtripProtocol.V1 else NtripProtocol.V2 }
                ?: prev.correction.ntripProtocol,
              sendGga = intent.getBooleanExtra("gga", prev.correction.sendGga),
            )
          }
          // usb already holds the extra or the fixed path, so this falls back to the stored device
          // before the fixed path.
          val dev = intent.getStringExtra("usb") ?: prev.usbDevice ?: usb
          val b = intent.getIntExtra("baud", prev.baudRate)
          // The channel mode is set to USB_SERIAL whatever the stored mode was.
          val next = prev.copy(
            mode = RtkChannelMode.USB_SERIAL, usbDevice = dev, baudRate = b, correction = corr,
          )
          val saved = runCatching { store.save(next) }
          // The reload runs even when the save failed, and its own failure is ignored; the reply
          // reflects only the save.
          runCatching { app.container.reloadRtkSession() }
          // Shows only the first two characters of the user, so "alice" becomes "al***" and null
          // becomes a dash; the password is never echoed.
          val maskedUser = corr.ntripUser?.take(2)?.let { "$it***" } ?: "—"
          if (saved.isFailure) "✗ RTK 配置写入失败：${saved.exceptionOrNull()}"
          else "✓ RTK 配置已写入：mode=${corr.mode} host=${corr.ntripHost}:${corr.ntripPort} mount=${corr.ntripMountPoint} user=$maskedUser gga=${corr.sendGga} usb=${next.usbDevice} baud=${next.baudRate}"
        }
        else -> "未知 cmd=$cmd（支持 state/probe/trial/send/rtk/start/stop）"
      }
      publish(context, text)
    }
  }

  private fun publish(context: Context, text: String) {
    val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
    // logcat 逐行输出（用 Log.i 标签便于 grep）
    Log.i(TAG, "BEGIN $time")
    // Splitting into lines gives one logcat entry per line under one tag, so grep returns the
    // report in order.
    text.lineSequence().forEach { Log.i(TAG, it) }
    Log.i(TAG, "END")
    runCatching {
      val dir = File(context.getExternalFilesDir(null), "debug").apply { mkdirs() }
      // writeText replaces the file, so it holds only the latest result; write failures are
      // swallowed.
      File(dir, "last.txt").writeText("# $time\n$text\n")
    }
  }

  private companion object {
    const val TAG = "PIPELINE_DEBUG"
  }
}
