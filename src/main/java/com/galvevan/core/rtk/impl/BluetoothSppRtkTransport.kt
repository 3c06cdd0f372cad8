/*
 * Opens and maintains a classic Bluetooth RFCOMM link to a device found by name or address, and
 * exposes what it receives as assembled lines, a connection state and a stream of link events.
 * open checks the adapter and permissions, resolves the device, connects, remembers the device
 * name, and only then starts a background read loop. The read loop owns reconnection: it replaces
 * the shared socket field on every reconnect. write and close act on that same field. close sets
 * closedByUser before tearing down, so the loop exits instead of reconnecting.
 */
package com.galvevan.core.rtk.impl

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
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
import java.util.UUID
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
 * Android 经典蓝牙 SPP [RtkTransport] 实现。
 *
 * 走 RFCOMM 标准 SPP UUID，**不使用 BLE GATT**。读循环把分片字节经
 * [RtkLineAssembler] 组装为完整行后发射。
 *
 * 设备匹配：先在已配对设备中按名称/地址匹配，未命中再执行经典蓝牙扫描。
 * 重连策略：连接断开后按指数退避 + 上限重连，期间状态机驱动为
 * [TransportState.RECONNECTING] 并发射 [TransportEvent.Reconnecting]。
 *
 * 权限：API 31（Android 12）起需运行期 `BLUETOOTH_CONNECT`/`BLUETOOTH_SCAN`；
 * 缺连接权限时返回 [Outcome.Failure]，缺扫描权限时视为未找到设备。
 * 扫描使用**经典**蓝牙 Discovery（`startDiscovery` + `ACTION_FOUND`）。
 *
 * 读循环运行在 [Dispatchers.IO] 的后台协程；[close] 会主动取消读协程。
 */
class BluetoothSppRtkTransport(
    context: Context,
    private val scanTimeoutMs: Long = DEFAULT_SCAN_TIMEOUT_MS,
    private val maxLineLength: Int = 4096,
) : RtkTransport {

    override val kind: TransportKind = TransportKind.BLUETOOTH_SPP

    /**
     * The application context is kept so the scan receiver registration and the shared preferences
     * are not tied to the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * The SupervisorJob means a failure in one launched job does not cancel the scope. close stops
     * the read loop through readJob and closedByUser, not by cancelling this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(TransportState.CLOSED)
    override val state: StateFlow<TransportState>
        get() = _state

    /**
     * With no replay, lines emitted while nobody collects are lost. Once 256 lines are buffered
     * for a slow collector, emit suspends the read loop.
     */
    private val _lines = MutableSharedFlow<RtkLine>(extraBufferCapacity = LINE_BUFFER)
    override val lines: Flow<RtkLine>
        get() = _lines.asSharedFlow()

    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = EVENT_BUFFER)
    override val events: Flow<TransportEvent>
        get() = _events.asSharedFlow()

    /**
     * The live connection. It is set by open and by each successful reconnect, and set to null on
     * disconnect or close. write uses it only while the state is OPEN.
     */
    private var socket: BluetoothSocket? = null

    private var readJob: Job? = null

    /** 用户主动 close 时置 true，读循环不再触发自动重连。 */
    @Volatile
    private var closedByUser = false

    override suspend fun open(config: TransportConfig): Outcome<Unit> = withContext(Dispatchers.IO) {
        closedByUser = false
        _state.value = TransportState.OPENING

        val adapter = bluetoothAdapter() ?: return@withContext fail(
            TransportState.ERROR,
            "DeviceUnavailable",
            "设备无蓝牙适配器",
        )
        if (!adapter.isEnabled) {
            return@withContext fail(TransportState.ERROR, "DeviceUnavailable", "蓝牙未开启")
        }
        if (!hasConnectPermission()) {
            return@withContext fail(
                TransportState.ERROR,
                "PermissionDenied",
                "缺少 BLUETOOTH_CONNECT 权限",
            )
        }

        // An explicit device name wins; otherwise the name saved after the last successful
        // connection is used. If both are absent, resolveDevice returns null and open fails.
        val targetName = config.deviceName ?: rememberedDeviceName()
        val device = resolveDevice(adapter, targetName)
            ?: return@withContext fail(
                TransportState.ERROR,
                "DeviceUnavailable",
                "未找到目标设备：${targetName ?: "（未指定设备名）"}",
            )

        try {
            // Discovery is stopped before connecting because an ongoing classic discovery slows
            // down or disturbs RFCOMM connection setup.
            adapter.cancelDiscovery()
            val opened = connect(adapter, device)
            socket = opened
            // If the device reports no name, the requested target (which may be an address) is
            // stored instead.
            rememberDeviceName(device.name ?: targetName)
            _state.value = TransportState.OPEN
            _events.emit(TransportEvent.Connected(device.name))
            // The loop starts only after OPEN is set and Connected is emitted, so a failure seen
            // by the loop always follows the Connected event.
            startReadLoop(adapter, device, opened, config)
            Outcome.Ok(Unit)
        } catch (e: IOException) {
            _state.value = TransportState.ERROR
            _events.emit(TransportEvent.LinkError(e.message, e))
            fail(TransportState.ERROR, "DeviceUnavailable", e.message ?: "蓝牙连接失败")
        } catch (e: SecurityException) {
            _state.value = TransportState.ERROR
            _events.emit(TransportEvent.LinkError(e.message, e))
            fail(TransportState.ERROR, "PermissionDenied", e.message ?: "蓝牙权限被撤销")
        }
    }

    override suspend fun close() {
        // The flag must be set before the socket is closed. Closing unblocks the pending read with
        // an exception, and the catch block checks this flag to break rather than reconnect.
        closedByUser = true
        readJob?.cancel()
        readJob = null
        closeQuietly(socket)
        socket = null
        _state.value = TransportState.CLOSED
    }

    override suspend fun write(bytes: ByteArray): Outcome<Unit> = withContext(Dispatchers.IO) {
        val current = socket
        // During RECONNECTING the socket is null or stale, so writes are refused until the state
        // is OPEN again.
        if (current == null || _state.value != TransportState.OPEN) {
            return@withContext Outcome.Failure(
                FailureReason("TransportClosed", "链路未连接，无法写入"),
            )
        }
        try {
            current.outputStream.run {
                write(bytes)
                flush()
            }
            Outcome.Ok(Unit)
        } catch (e: IOException) {
            _events.emit(TransportEvent.LinkError(e.message, e))
            Outcome.Failure(FailureReason("TransportClosed", e.message ?: "写入失败"))
        } catch (e: SecurityException) {
            _events.emit(TransportEvent.LinkError(e.message, e))
            Outcome.Failure(FailureReason("PermissionDenied", e.message ?: "蓝牙权限被撤销"))
        }
    }

    /**
     * 启动读循环：持续从输入流读字节 → [RtkLineAssembler] 组装 → 行发射。
     * 链路异常 / 对端关闭且未被用户主动 close 时发射 [TransportEvent.Disconnected]；
     * 若启用自动重连，则按指数退避重新连接并在新 socket 上继续读，否则状态置为 ERROR。
     */
    private fun startReadLoop(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        initialSocket: BluetoothSocket,
        config: TransportConfig,
    ) {
        readJob = scope.launch {
            val assembler = RtkLineAssembler(maxLineLength)
            var activeSocket = initialSocket
            var attempt = 0
            while (isActive && !closedByUser) {
                try {
                    readStream(activeSocket, assembler)
                    // readStream only returns normally when the loop should stop. Throwing here
                    // sends that case through the same catch, where closedByUser or cancellation
                    // cause a break.
                    throw IOException("对端关闭连接")
                } catch (e: Exception) {
                    if (closedByUser || !isActive) break
                    closeQuietly(activeSocket)
                    socket = null
                    _events.emit(TransportEvent.Disconnected(e.message))

                    if (!config.autoReconnect) {
                        _state.value = TransportState.ERROR
                        break
                    }
                    // The backoff is computed from the value before the increment, while
                    // Reconnecting reports the incremented, 1-based count. For example, the first
                    // retry uses attempt 0 for the delay and reports 1.
                    val delayMs = backoffDelay(config, attempt++)
                    _state.value = TransportState.RECONNECTING
                    _events.emit(TransportEvent.Reconnecting(attempt, delayMs))
                    delay(delayMs)
                    try {
                        adapter.cancelDiscovery()
                        activeSocket = connect(adapter, device)
                        socket = activeSocket
                        if (closedByUser) {
                            closeQuietly(activeSocket)
                            if (socket === activeSocket) socket = null
                            break
                        }
                        // After a successful reconnect the counter resets, so the next outage
                        // starts again from the base delay.
                        attempt = 0
                        _state.value = TransportState.OPEN
                        _events.emit(TransportEvent.Connected(device.name))
                    } catch (re: IOException) {
                        _events.emit(TransportEvent.LinkError(re.message, re))
                    } catch (re: SecurityException) {
                        _events.emit(TransportEvent.LinkError(re.message, re))
                        _state.value = TransportState.ERROR
                        break
                    }
                }
            }
            // A user close ends as CLOSED; every other exit ends as ERROR.
            _state.value = if (closedByUser) TransportState.CLOSED else TransportState.ERROR
        }
    }

    /**
     * 阻塞式读取直到链路断开、作用域取消或用户主动 close；行组装由 [RtkLineAssembler]
     * 完成，被丢弃的超长行以 [TransportEvent.LinesIgnored] 上报。
     */
    private suspend fun readStream(activeSocket: BluetoothSocket, assembler: RtkLineAssembler) {
        val input = activeSocket.inputStream
        val buffer = ByteArray(READ_BUFFER_SIZE)
        while (scope.isActive && !closedByUser) {
            // This call blocks until bytes arrive. It returns -1 at end of stream and throws once
            // the socket is closed.
            val count = input.read(buffer)
            if (count < 0) throw IOException("输入流结束")
            // The assembler keeps a running total of dropped lines. The before/after difference
            // gives the count dropped by this chunk only.
            val before = assembler.droppedOversizeLines
            // copyOf(count) passes only the bytes actually read. Each chunk is stamped with the
            // current wall-clock time.
            val lines = assembler.feed(buffer.copyOf(count), System.currentTimeMillis())
            for (line in lines) {
                _lines.emit(line)
            }
            val dropped = assembler.droppedOversizeLines - before
            if (dropped > 0) {
                _events.emit(TransportEvent.LinesIgnored(dropped, IgnoreReason.OVERSIZED))
            }
        }
    }

    /**
     * 解析目标设备：先在已配对列表按名称/地址匹配，未命中再执行经典蓝牙
     * Discovery 扫描。返回 null 表示未找到（或名称为空、缺扫描权限）。
     */
    private suspend fun resolveDevice(adapter: BluetoothAdapter, targetName: String?): BluetoothDevice? {
        // A null or whitespace-only target yields an empty string, which returns null without
        // touching paired devices or scanning.
        val wanted = targetName?.trim().orEmpty()
        if (wanted.isEmpty()) return null

        // Paired devices are checked first because this needs no discovery and no scan permission.
        bondedDevices(adapter).firstOrNull { it.matches(wanted) }?.let { return it }

        return runBlockingScan(adapter, wanted)
    }

    /**
     * A SecurityException or a null set both become an empty list.
     */
    private fun bondedDevices(adapter: BluetoothAdapter): List<BluetoothDevice> =
        runCatching { adapter.bondedDevices?.toList() ?: emptyList() }.getOrDefault(emptyList())

    /**
     * The target matches either the device name or the hardware address, ignoring case for both.
     */
    private fun BluetoothDevice.matches(wanted: String): Boolean {
        val deviceName = name
        val deviceAddress = address
        return (deviceName != null && deviceName.equals(wanted, ignoreCase = true)) ||
            (deviceAddress != null && deviceAddress.equals(wanted, ignoreCase = true))
    }

    /**
     * 经典蓝牙 Discovery 扫描：监听 `ACTION_FOUND`，命中名称或地址的设备即返回，
     * 受 [scanTimeoutMs] 约束。缺扫描权限时返回 null。
     */
    private suspend fun runBlockingScan(adapter: BluetoothAdapter, wanted: String): BluetoothDevice? {
        if (!hasScanPermission()) return null
        return withContext(Dispatchers.IO) {
            // The receiver may fire many times; complete only takes the first matching device, and
            // later calls have no effect.
            val found = CompletableDeferred<BluetoothDevice>()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null && device.matches(wanted)) {
                        found.complete(device)
                    }
                }
            }
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            // The receiver is registered before discovery starts so that no ACTION_FOUND broadcast
            // is missed.
            appContext.registerReceiver(receiver, filter)
            try {
                adapter.cancelDiscovery()
                adapter.startDiscovery()
                // On timeout this yields null, which open reports as device not found.
                withTimeoutOrNull(scanTimeoutMs) { found.await() }
            } finally {
                // The finally block also runs on timeout or coroutine cancellation, so discovery
                // is stopped and the receiver removed on every path.
                runCatching { adapter.cancelDiscovery() }
                runCatching { appContext.unregisterReceiver(receiver) }
            }
        }
    }

    /** 建立 RFCOMM/SPP 连接并阻塞直至连通（连接前取消 Discovery）。 */
    private fun connect(adapter: BluetoothAdapter, device: BluetoothDevice): BluetoothSocket {
        adapter.cancelDiscovery()
        val fresh = device.createRfcommSocketToServiceRecord(SPP_UUID)
        // This blocks until the link is up and throws IOException on failure. Callers treat that
        // as a failed attempt.
        try {
            fresh.connect()
        } catch (e: Exception) {
            closeQuietly(fresh)
            throw e
        }
        return fresh
    }

    private fun bluetoothAdapter(): BluetoothAdapter? {
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /** API 31+ 需 BLUETOOTH_CONNECT；低于 31 蓝牙为安装期权限，恒为通过。 */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** API 31+ 需 BLUETOOTH_SCAN；低于 31 恒为通过。 */
    private fun hasScanPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED

    private fun backoffDelay(config: TransportConfig, attempt: Int): Long {
        // The base delay is raised to at least 100 ms, and the maximum to at least that base.
        // Example: base 50 and max 1000 at attempt 3 gives 100, 200, 400, 800. At attempt 6 or
        // more the result is capped at 1000.
        var delay = config.reconnectBaseDelayMs.coerceAtLeast(MIN_BACKOFF_MS)
        val max = config.reconnectMaxDelayMs.coerceAtLeast(delay)
        // At most six doublings are applied, so a large attempt count still loops a bounded number
        // of times.
        repeat(attempt.coerceAtMost(MAX_BACKOFF_SHIFT)) { delay = (delay * 2).coerceAtMost(max) }
        return delay.coerceAtMost(max)
    }

    private fun closeQuietly(target: BluetoothSocket?) {
        // Exceptions thrown while closing are swallowed, so teardown continues even if the socket
        // is already broken.
        runCatching { target?.close() }
    }

    /**
     * Every early failure in open sets the state here, so state always agrees with the returned
     * Failure.
     */
    private fun fail(state: TransportState, code: String, detail: String): Outcome<Unit> {
        _state.value = state
        return Outcome.Failure(FailureReason(code, detail))
    }

    /** 上次连接成功的设备名持久化，用于 open 时补全未指定的 [TransportConfig.deviceName]。 */
    fun rememberedDeviceName(): String? = prefs().getString(KEY_LAST_DEVICE, null)

    /** 记录最近一次连接成功的设备名；空白名忽略。 */
    fun rememberDeviceName(name: String?) {
        // Blank or null names are skipped, so a previously stored name is not overwritten by an
        // empty one.
        if (!name.isNullOrBlank()) {
            prefs().edit().putString(KEY_LAST_DEVICE, name).apply()
        }
    }

    private fun prefs() = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        /** 经典蓝牙 SPP 标准 UUID。 */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        const val PREFS_NAME = "rtk_transport"
        const val KEY_LAST_DEVICE = "last_device_name"

        private const val READ_BUFFER_SIZE = 1024
        private const val LINE_BUFFER = 256
        private const val EVENT_BUFFER = 64
        private const val MIN_BACKOFF_MS = 100L
        // Six doublings bound the delay at 64 times the base, before the configured maximum is
        // applied.
        private const val MAX_BACKOFF_SHIFT = 6
        private const val DEFAULT_SCAN_TIMEOUT_MS = 8000L
    }
}
