/*
 * Connects to a USB serial device through usb-serial-for-android, turns its byte stream into
 * RtkLine values on one shared flow, and reports connection state and events on two more. open
 * selects a driver, gets permission, opens and configures the first port, registers detach and
 * attach receivers, and then starts a read loop on the class's own IO scope. The read loop feeds
 * bytes to an RtkLineAssembler. When reading ends or throws, it closes the port and, if
 * autoReconnect is set, reopens it with doubling backoff. open, close, write, the read loop and
 * both receivers share the port, the connection, the receivers and the volatile flags.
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
import android.os.Parcelable
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.IgnoreReason
import com.galvevan.core.rtk.api.RtkLine
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.api.TransportEvent
import com.galvevan.core.rtk.api.TransportKind
import com.galvevan.core.rtk.api.TransportState
import com.galvevan.core.rtk.parse.RtkLineAssembler
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * [RtkTransport] 的 USB-Serial 实现（基于 usb-serial-for-android）。
 *
 * 生命周期：
 * - 构造接收 [Context]，内部使用其 application context；自身创建 IO+Supervisor 作用域。
 *
 * 权限：
 * - [open] 在无有效权限时经由 [UsbManager.requestPermission] + PendingIntent 请求授权，
 *   拒绝或超时以 [FailureReason.code] = `PermissionDenied` 返回 [Outcome.Failure]。
 * - 不自动授予或绕过授权。
 *
 * 行协议：
 * - 行拆分交由 [RtkLineAssembler]，超长行被丢弃并以 [TransportEvent.LinesIgnored] 上报。
 *
 * 热插拔：
 * - 注册 [UsbManager.ACTION_USB_DEVICE_DETACHED] 接收器，目标设备拔出后读循环结束并置为 CLOSED；
 * - 注册 [UsbManager.ACTION_USB_DEVICE_ATTACHED] 接收器，调用方未主动 [close] 时匹配设备插入后重新 [open]；
 * - 读异常时按 [TransportConfig.autoReconnect] 退避重连（RECONNECTING → OPEN）。
 */
public class UsbSerialRtkTransport(
    context: Context,
    private val maxLineLength: Int = 4096,
    private val permissionTimeoutMs: Long = DEFAULT_PERMISSION_TIMEOUT_MS,
) : RtkTransport {

    override val kind: TransportKind = TransportKind.USB_SERIAL

    /**
     * Registering receivers and building the PendingIntent on the application context ties them to
     * the application rather than to the component that supplied the context.
     */
    private val appContext = context.applicationContext

    /**
     * With a SupervisorJob, a failing child does not cancel the scope or its other children. The
     * children are the read loop and any hot-plug reopen.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * State starts as CLOSED. open moves it through OPENING to OPEN or ERROR, the read loop sets
     * RECONNECTING, OPEN, ERROR or CLOSED, and close sets CLOSED.
     */
    private val _state = MutableStateFlow(TransportState.CLOSED)
    override val state: StateFlow<TransportState> = _state

    /**
     * Up to 256 lines can wait for slow collectors before emit suspends, and a suspended emit
     * pauses the read loop. With no collectors, emitted lines are dropped.
     */
    private val _lines = MutableSharedFlow<RtkLine>(extraBufferCapacity = LINE_BUFFER)
    override val lines: Flow<RtkLine> = _lines.asSharedFlow()

    /**
     * Events use the same buffering as lines, with room for 64 undelivered events.
     */
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = EVENT_BUFFER)
    override val events: Flow<TransportEvent> = _events.asSharedFlow()

    // 当前连接资源（仅在 open 成功后持有）
    private var port: UsbSerialPort? = null
    /**
     * Set only by openPort after the port opens successfully. closePortQuietly clears it together
     * with port.
     */
    private var connection: UsbDeviceConnection? = null
    /**
     * Holds the read loop launched by startReadLoop, so that close can cancel it.
     */
    private var readJob: Job? = null
    /**
     * The receivers are kept so they can be unregistered later. Each one stays null until open
     * succeeds.
     */
    private var detachReceiver: BroadcastReceiver? = null
    private var attachReceiver: BroadcastReceiver? = null

    /**
     * Saved by every open call, so the attach receiver can reopen with the same settings.
     */
    @Volatile
    private var lastConfig: TransportConfig? = null

    /**
     * close sets this flag and open clears it. The read loop, readStream and the attach receiver
     * all stop acting once it is true.
     */
    @Volatile
    private var closedByUser = false

    /**
     * The detach receiver sets this flag. It ends readStream and the read loop with state CLOSED,
     * and no reconnect is attempted.
     */
    @Volatile
    private var detached = false

    /**
     * Clearing both flags first lets a transport that was closed or detached earlier be opened
     * again. Every early failure goes through fail, which leaves the state at ERROR.
     */
    override suspend fun open(config: TransportConfig): Outcome<Unit> = withContext(Dispatchers.IO) {
        closedByUser = false
        detached = false
        val previousJob = readJob
        previousJob?.cancel()
        unregisterDetachReceiver()
        unregisterAttachReceiver()
        closePortQuietly()
        previousJob?.join()
        readJob = null
        lastConfig = config
        _state.value = TransportState.OPENING

        val manager = usbManager()
            ?: return@withContext fail(TransportState.ERROR, "DeviceUnavailable", "设备无 USB 服务")

        // findDriver treats a null selector as "take the first driver found".
        val selector = UsbDeviceSelector.parse(config.deviceName)
        val driver = findDriver(manager, selector)
            ?: return@withContext fail(
                TransportState.ERROR,
                "DeviceUnavailable",
                "未找到 USB 串口设备：${config.deviceName?.takeIf { it.isNotBlank() } ?: "（自动选择首个）"}",
            )

        val device = driver.device
        // Permission is obtained before openPort, because UsbManager.openDevice needs it for this
        // device.
        if (!ensurePermission(manager, device)) {
            return@withContext fail(TransportState.ERROR, "PermissionDenied", "USB 设备权限被拒绝")
        }

        // The receivers and the read loop start only after the port opens and is stored in port,
        // so a failed open leaves neither running.
        return@withContext try {
            val opened = openPort(manager, driver, config)
            port = opened
            registerDetachReceiver(device)
            registerAttachReceiver(selector)
            _state.value = TransportState.OPEN
            _events.emit(TransportEvent.Connected(driver.device.deviceName))
            startReadLoop(manager, driver, opened, config)
            Outcome.Ok(Unit)
        } catch (e: IOException) {
            _state.value = TransportState.ERROR
            _events.emit(TransportEvent.LinkError(detail = e.message, cause = e))
            fail(TransportState.ERROR, "DeviceUnavailable", e.message ?: "USB 串口打开失败")
        } catch (e: SecurityException) {
            _state.value = TransportState.ERROR
            _events.emit(TransportEvent.LinkError(detail = e.message, cause = e))
            fail(TransportState.ERROR, "PermissionDenied", e.message ?: "USB 权限被撤销")
        }
    }

    /**
     * closedByUser is set before anything else, so a loop iteration or attach broadcast already in
     * progress sees the flag and does not reopen. The port is closed on IO because closing it
     * performs blocking USB I/O.
     */
    override suspend fun close() {
        closedByUser = true
        readJob?.cancel()
        readJob = null
        unregisterDetachReceiver()
        unregisterAttachReceiver()
        withContext(Dispatchers.IO) { closePortQuietly() }
        _state.value = TransportState.CLOSED
    }

    /**
     * UsbWriteStats.record is called with the byte count before the state check, so it runs for
     * rejected writes too.
     */
    override suspend fun write(bytes: ByteArray): Outcome<Unit> = withContext(Dispatchers.IO) {
        UsbWriteStats.record(bytes.size)
        val current = port
        // Writes are refused unless the state is exactly OPEN. During RECONNECTING the port may be
        // null or may be the one being replaced.
        if (current == null || _state.value != TransportState.OPEN) {
            return@withContext Outcome.Failure(
                FailureReason(code = "TransportClosed", detail = "链路未连接，无法写入"),
            )
        }
        try {
            current.write(bytes, WRITE_TIMEOUT_MS)
            Outcome.Ok(Unit)
        } catch (e: IOException) {
            // A write error produces a LinkError event but leaves the state unchanged. Whether to
            // reconnect is decided only by the read loop.
            _events.emit(TransportEvent.LinkError(detail = e.message, cause = e))
            Outcome.Failure(FailureReason(code = "TransportClosed", detail = e.message ?: "写入失败"))
        }
    }

    // ------------------------------------------------------------------
    // 内部
    // ------------------------------------------------------------------

    private fun usbManager(): UsbManager? =
        appContext.getSystemService(Context.USB_SERVICE) as? UsbManager

    /**
     * A probe that throws is treated as "no devices". Without a selector the first driver wins.
     * Otherwise the first driver whose vendor id, product id or name matches is used.
     */
    private fun findDriver(manager: UsbManager, selector: UsbDeviceKey?): UsbSerialDriver? {
        val drivers = runCatching { UsbSerialProber.getDefaultProber().findAllDrivers(manager) }
            .getOrDefault(emptyList())
        if (drivers.isEmpty()) return null
        if (selector == null) return drivers.first()
        return drivers.firstOrNull { driver ->
            UsbDeviceSelector.matches(
                selector,
                driver.device.vendorId,
                driver.device.productId,
                driver.device.deviceName,
            )
        }
    }

    /**
     * 无有效权限 → requestPermission + PendingIntent 等待回调；超时/拒绝返回 false（不自动授予）。
     */
    private suspend fun ensurePermission(manager: UsbManager, device: UsbDevice): Boolean {
        // If permission is already held, the method returns without showing any system prompt.
        if (manager.hasPermission(device)) return true

        // The deferred takes only the first answer. Any later matching broadcast calls complete
        // again, but that has no effect.
        val granted = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                val target = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
                // A broadcast with no device extra is still accepted. One naming a different
                // deviceId is ignored.
                if (target != null && target.deviceId != device.deviceId) return
                granted.complete(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }

        return withContext(Dispatchers.IO) {
            // The receiver is registered before requestPermission, so the system's reply cannot
            // arrive while nothing is listening.
            appContext.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION))
            try {
                // setPackage limits delivery to this app. Request code 0 with FLAG_UPDATE_CURRENT
                // makes every call reuse one PendingIntent.
                val pending = PendingIntent.getBroadcast(
                    appContext,
                    0,
                    Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                manager.requestPermission(device, pending)
                // On timeout withTimeoutOrNull returns null, which becomes false. For example, no
                // answer within 8000 ms is treated the same as a denial.
                withTimeoutOrNull(permissionTimeoutMs) { granted.await() } ?: false
            } finally {
                // The finally block unregisters the receiver on grant, denial, timeout or
                // cancellation.
                runCatching { appContext.unregisterReceiver(receiver) }
            }
        }
    }

    /**
     * Always uses the first port of the driver. On any IOException, both the port and the
     * connection are closed before rethrowing, and connection is assigned only on success.
     */
    private fun openPort(manager: UsbManager, driver: UsbSerialDriver, config: TransportConfig): UsbSerialPort {
        val conn = manager.openDevice(driver.device)
            ?: throw IOException("无法打开 USB 设备连接")
        val candidate = driver.ports.firstOrNull() ?: run {
            runCatching { conn.close() }
            throw IOException("USB 设备无串口端口")
        }
        try {
            candidate.open(conn)
            // Uses the configured baud rate, or 115200 if none is set, with 8 data bits, 1 stop
            // bit and no parity.
            candidate.setParameters(
                config.baudRate ?: DEFAULT_BAUD_RATE,
                UsbSerialPort.DATABITS_8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE,
            )
            // 置位 DTR/RTS 为 best-effort，失败则忽略
            runCatching { candidate.dtr = true }
            runCatching { candidate.rts = true }
        } catch (e: IOException) {
            runCatching { candidate.close() }
            runCatching { conn.close() }
            throw e
        }
        connection = conn
        return candidate
    }

    /**
     * One assembler lives for the whole loop, so a partial line buffered before a disconnect is
     * still held after reconnecting. attempt counts consecutive failed reopens.
     */
    private fun startReadLoop(
        manager: UsbManager,
        driver: UsbSerialDriver,
        initialPort: UsbSerialPort,
        config: TransportConfig,
    ) {
        readJob = scope.launch {
            val assembler = RtkLineAssembler(maxLineLength)
            var current: UsbSerialPort = initialPort
            var attempt = 0
            while (isActive && !closedByUser && !detached) {
                // A normal return from readStream is turned into an IOException, so both endings
                // share the disconnect handling below.
                val cause = try {
                    readStream(current, assembler)
                    IOException("USB 串口读结束")
                } catch (e: Exception) {
                    e
                }
                // After a stop caused by close or detach, the loop ends as CLOSED without emitting
                // Disconnected. Any other cancellation ends it as ERROR.
                if (closedByUser || detached || !isActive) {
                    if (detached && !closedByUser) closePortQuietly()
                    _state.value = if (closedByUser || detached) TransportState.CLOSED else TransportState.ERROR
                    return@launch
                }
                // 读异常或读结束：关闭端口并上报 Disconnected
                closePortQuietly()
                _events.emit(TransportEvent.Disconnected(detail = cause.message))

                if (!config.autoReconnect) {
                    _state.value = TransportState.ERROR
                    break
                }
                // The delay is computed before the increment, so the first retry waits the base
                // delay while the emitted Reconnecting event reports attempt 1.
                val delayMs = backoffDelay(config, attempt)
                attempt++
                _state.value = TransportState.RECONNECTING
                _events.emit(TransportEvent.Reconnecting(attempt = attempt, delayMs = delayMs))
                delay(delayMs)

                try {
                    ensurePermission(manager, driver.device)
                    // openPort throws on failure. The catch below reports the error as a LinkError
                    // and keeps attempt increasing for the next backoff.
                    current = openPort(manager, driver, config)
                    port = current
                    if (closedByUser || !isActive) {
                        closePortQuietly()
                        break
                    }
                    // Resetting attempt after a successful reopen makes the next disconnect start
                    // again from the base delay.
                    attempt = 0
                    _state.value = TransportState.OPEN
                    _events.emit(TransportEvent.Connected(driver.device.deviceName))
                } catch (e: Exception) {
                    _events.emit(TransportEvent.LinkError(detail = e.message, cause = e))
                    // 继续下一轮退避
                }
            }
            // Reached through the break when autoReconnect is off, or when a flag changes while
            // the loop is between steps.
            _state.value = if (closedByUser || detached) TransportState.CLOSED else TransportState.ERROR
        }
    }

    /**
     * Reads use a 500 ms timeout, and both timeouts and empty reads just recheck the flags. This
     * means close or detach is noticed about one timeout later.
     */
    private suspend fun readStream(active: UsbSerialPort, assembler: RtkLineAssembler) {
        val buffer = ByteArray(READ_BUFFER_SIZE)
        while (scope.isActive && !closedByUser && !detached) {
            val len = try {
                active.read(buffer, READ_TIMEOUT_MS)
            } catch (timeout: SerialTimeoutException) {
                continue
            }
            if (len <= 0) continue
            val droppedBefore = assembler.droppedOversizeLines
            // copyOf(len) passes only the bytes actually received. Every line produced by this
            // call gets the same wall-clock timestamp.
            val lines = assembler.feed(buffer.copyOf(len), System.currentTimeMillis())
            for (line in lines) {
                _lines.emit(line)
            }
            // The count comes from the assembler's running counter. For example, a value of 3
            // before feed and 5 after produces a single LinesIgnored event with count 2.
            val newlyDropped = assembler.droppedOversizeLines - droppedBefore
            if (newlyDropped > 0) {
                _events.emit(TransportEvent.LinesIgnored(count = newlyDropped, reason = IgnoreReason.OVERSIZED))
            }
        }
    }

    /**
     * The receiver only sets a flag. readStream notices it after its current read returns.
     */
    private fun registerDetachReceiver(device: UsbDevice) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
                val target = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
                // A detach broadcast without a device extra is treated as a detach of this device.
                if (target == null || target.deviceId == device.deviceId) {
                    detached = true
                }
            }
        }
        detachReceiver = receiver
        // If registration fails, the error is swallowed, but the field still holds the receiver.
        runCatching {
            appContext.registerReceiver(receiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
        }
    }

    /** 注册热插入接收器：未主动 [close] 期间，匹配的设备插入 → 自动重新 [open]（selector 为 null 时匹配任意插入设备）。 */
    private fun registerAttachReceiver(selector: UsbDeviceKey?) {
        // The closedByUser check happens when the broadcast arrives. The reopen waits 500 ms, uses
        // lastConfig, and discards any failure. Because open clears detached, a device that was
        // unplugged and plugged back in is read again.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED) return
                val device = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice ?: return
                if (selector != null && !UsbDeviceSelector.matches(
                        selector,
                        device.vendorId,
                        device.productId,
                        device.deviceName,
                    )
                ) return
                if (closedByUser) return
                scope.launch {
                    delay(HOTPLUG_SETTLE_MS)
                    if (closedByUser) return@launch
                    val config = lastConfig ?: return@launch
                    runCatching { open(config) }
                }
            }
        }
        attachReceiver = receiver
        runCatching {
            appContext.registerReceiver(receiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        }
    }

    /**
     * Unregister errors are ignored, so calling this twice or after a failed registration does not
     * throw.
     */
    private fun unregisterAttachReceiver() {
        attachReceiver?.let { receiver -> runCatching { appContext.unregisterReceiver(receiver) } }
        attachReceiver = null
    }

    private fun unregisterDetachReceiver() {
        val receiver = detachReceiver ?: return
        detachReceiver = null
        runCatching { appContext.unregisterReceiver(receiver) }
    }

    /**
     * Base delay is at least 100 ms, and the cap is never below the base. The base is doubled
     * min(attempt, 6) times, each step capped. Example: base 500, cap 10000, attempt 3 gives 500,
     * then 1000, 2000 and 4000. Attempt 10 doubles only 6 times, up to 32000, which the cap
     * reduces to 10000.
     */
    private fun backoffDelay(config: TransportConfig, attempt: Int): Long {
        val base = config.reconnectBaseDelayMs.coerceAtLeast(MIN_BACKOFF_MS)
        val cap = config.reconnectMaxDelayMs.coerceAtLeast(base)
        var delay = base
        repeat(attempt.coerceAtMost(MAX_BACKOFF_SHIFT)) { delay = (delay * 2).coerceAtMost(cap) }
        return delay.coerceAtMost(cap)
    }

    /**
     * The port is closed before the connection, and errors are ignored. Both fields are nulled so
     * that write refuses to use them afterwards.
     */
    private fun closePortQuietly() {
        runCatching { port?.close() }
        port = null
        runCatching { connection?.close() }
        connection = null
    }

    /**
     * Sets the state and builds the failure value that open returns.
     */
    private fun fail(state: TransportState, code: String, detail: String): Outcome<Unit> {
        _state.value = state
        return Outcome.Failure(FailureReason(code = code, detail = detail))
    }

    companion object {
        /**
         * The custom broadcast action, used both for the permission PendingIntent and for the
         * receiver's filter.
         */
        private const val ACTION_USB_PERMISSION = "com.galvevan.core.rtk.ACTION_USB_PERMISSION"

        private const val DEFAULT_PERMISSION_TIMEOUT_MS = 8000L
        private const val DEFAULT_BAUD_RATE = 115200

        private const val READ_BUFFER_SIZE = 1024
        /**
         * This timeout bounds how long readStream can block before it rechecks the stop flags.
         */
        private const val READ_TIMEOUT_MS = 500
        private const val WRITE_TIMEOUT_MS = 1000

        private const val MIN_BACKOFF_MS = 100L
        /**
         * Limits the number of doublings to six, so before the cap applies the delay is at most 64
         * times the base.
         */
        private const val MAX_BACKOFF_SHIFT = 6

        private const val LINE_BUFFER = 256
        private const val EVENT_BUFFER = 64

        /**
         * The wait between an attach broadcast and the reopen attempt it triggers.
         */
        private const val HOTPLUG_SETTLE_MS = 500L
    }
}
