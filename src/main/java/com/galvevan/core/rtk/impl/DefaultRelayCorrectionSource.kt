/*
 * Streams raw correction bytes from an HTTP relay over a long-lived GET and reconnects with
 * backoff after the stream drops. connect validates the config, closes any earlier session, runs
 * the first handshake itself and returns its result; only after that succeeds does it start
 * runStream on the shared scope. runStream loops through handshake, readStream and backoff until
 * closedByUser is set or its job is cancelled. Each chunk read goes into correctionsBuffer, and
 * the _status copy is updated in place. closeInternal is the single teardown path used by both
 * close and a new connect.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.CorrectionState
import com.galvevan.core.rtk.api.CorrectionStatus
import com.galvevan.core.rtk.api.RelayConfig
import com.galvevan.core.rtk.api.RelayCorrectionSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * [RelayCorrectionSource] 的默认实现。
 *
 * - 网络：`HttpURLConnection`（GET 流式、`Connection: close`、不缓存、不跟随重定向）
 *   + IO 调度器读字节流。
 * - 鉴权：token 经 `Authorization: Bearer` 头送出；错误信息中的 token 明文会被打码。
 * - 重连：流断开或建连异常时按退避重连，状态记于 [status]（`RECONNECTING`），直到 [close]；
 *   鉴权失败/路径不存在等握手失败不重连，直接以 `ERROR` 终止。
 * - 缓冲：收到的数据经 [CorrectionsBuffer] 提供给 [corrections]，丢弃数记于 `droppedCorrections`。
 */
class DefaultRelayCorrectionSource : RelayCorrectionSource {

    /**
     * SupervisorJob keeps the scope usable after one stream job fails, so a later connect can
     * launch again. Dispatchers.IO suits the blocking socket reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val correctionsBuffer = CorrectionsBuffer()

    private val _status = MutableStateFlow(CorrectionStatus(state = CorrectionState.DISCONNECTED))
    override val corrections: Flow<ByteArray> get() = correctionsBuffer.flow
    override val status: StateFlow<CorrectionStatus> get() = _status

    private var streamJob: Job? = null

    /**
     * Holds the live connection so closeInternal can disconnect it. runStream replaces or clears
     * it on every reconnect.
     */
    private var connection: HttpURLConnection? = null

    /**
     * Both loops read this flag, so setting it stops streaming and reconnecting without waiting
     * for cancellation.
     */
    @Volatile
    private var closedByUser: Boolean = false

    /**
     * Snapshot of the current session's token, used only by redact.
     */
    @Volatile
    private var activeToken: String? = null

    override suspend fun connect(config: RelayConfig): Outcome<Unit> = withContext(Dispatchers.IO) {
        // 前置校验：在动用网络前拒绝非法配置。
        config.validate()?.let { reason ->
            _status.value = CorrectionStatus(state = CorrectionState.ERROR, detail = reason.detail)
            return@withContext Outcome.Failure(reason)
        }

        // 复用/重连前先收敛上一轮状态（与 close 一致）。
        closeInternal()

        correctionsBuffer.drain()
        // Without this reset, the flag left by closeInternal would make runStream exit at once.
        closedByUser = false
        activeToken = config.token
        _status.value = CorrectionStatus(state = CorrectionState.CONNECTING, detail = null)

        // Running the first handshake here lets the caller get its failure as an Outcome. A
        // failure at this point goes to ERROR, never to RECONNECTING.
        val firstHttp: HttpURLConnection = try {
            performHandshake(config)
        } catch (e: RelayHandshakeException) {
            // 鉴权/路径等握手失败：不重连，直接终止。
            _status.value = CorrectionStatus(state = CorrectionState.ERROR, detail = e.reason.detail)
            return@withContext Outcome.Failure(e.reason)
        } catch (e: Exception) {
            // 首连失败直接返回 ERROR，不进入 RECONNECTING；重连仅在首连成功后由 runStream 负责。
            // 错误字符串脱敏（不含 token）。
            val safe = redact(e.message) ?: "连接失败"
            _status.value = CorrectionStatus(state = CorrectionState.ERROR, detail = safe)
            return@withContext Outcome.Failure(FailureReason("NetworkError", redact(e.message)))
        }
        connection = firstHttp
        _status.value = CorrectionStatus(state = CorrectionState.STREAMING, bytesReceived = 0L)

        // Passing the open connection means the first loop iteration skips the handshake.
        streamJob = scope.launch { runStream(config, firstHttp) }
        Outcome.Ok(Unit)
    }

    override suspend fun close() {
        closeInternal()
    }

    private suspend fun closeInternal() {
        closedByUser = true
        // The job is cancelled before disconnecting, so runStream's checks see the stop and do not
        // treat the broken read as a drop to retry.
        streamJob?.cancel()
        streamJob = null
        // disconnect may block on the socket, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            disconnectQuietly(connection)
            connection = null
        }
        // 重复 close 只定型 DISCONNECTED 且重置计数。
        _status.value = _status.value.copy(state = CorrectionState.DISCONNECTED, reconnectAttempt = 0)
    }

    // ---------------------------------------------------------------- 流式 + 重连

    private suspend fun runStream(config: RelayConfig, firstConnection: HttpURLConnection?) {
        // A null value means the next iteration must run a fresh handshake.
        var current: HttpURLConnection? = firstConnection
        var failureCount = 0
        while (coroutineContext.isActive && !closedByUser) {
            val active = current ?: try {
                performHandshake(config).also {
                    if (!coroutineContext.isActive || closedByUser) {
                        disconnectQuietly(it)
                        return
                    }
                    current = it
                    connection = it
                }
            } catch (e: RelayHandshakeException) {
                // 鉴权/路径失败：不重连，以 ERROR 终止。
                _status.value = _status.value.copy(
                    state = CorrectionState.ERROR,
                    detail = e.reason.detail,
                )
                return
            } catch (e: Exception) {
                // 建连异常：进入重连退避。
                if (!coroutineContext.isActive || closedByUser) return
                failureCount++
                _status.value = _status.value.copy(
                    state = CorrectionState.RECONNECTING,
                    reconnectAttempt = failureCount,
                    detail = redact(e.message),
                )
                // Passing failureCount - 1 makes the first retry wait exactly the base delay
                // (failureCount 1 gives attempt 0).
                delay(backoffDelay(config, failureCount - 1))
                current = null
                continue
            }

            // 已连上：清空缓冲，回到 STREAMING 并清零 reconnectAttempt。
            correctionsBuffer.drain()
            // Resetting on every successful connect makes backoff start again from the base delay
            // after each recovery.
            failureCount = 0
            _status.value = _status.value.copy(state = CorrectionState.STREAMING, reconnectAttempt = 0, detail = null)

            // readStream only returns normally when the stop flag or cancellation ends its loop.
            // That case is still mapped to an IOException so that every path produces a failure
            // message.
            val failure: Throwable = try {
                readStream(active)
                IOException("服务端关闭连接")
            } catch (e: Exception) {
                e
            }

            // After a user stop, this exits without writing RECONNECTING, so the DISCONNECTED
            // status set by closeInternal stays in place.
            if (closedByUser || !coroutineContext.isActive) return
            // 流中断（错误/服务端断流）：退避后重连。
            disconnectQuietly(active)
            current = null
            connection = null
            failureCount++
            _status.value = _status.value.copy(
                state = CorrectionState.RECONNECTING,
                reconnectAttempt = failureCount,
                detail = redact(failure.message),
            )
            // Delay runs before the next iteration, which handshakes again because current is now
            // null.
            delay(backoffDelay(config, failureCount - 1))
        }
    }

    /**
     * Runs until the stream ends, the read throws, or a stop is seen. It never returns by itself
     * while streaming is active.
     */
    private suspend fun readStream(active: HttpURLConnection) {
        val input = active.inputStream
        val buf = ByteArray(READ_BUFFER_SIZE)
        // 从当前状态的累计字节数继续累加。
        var bytesReceived = _status.value.bytesReceived
        while (coroutineContext.isActive && !closedByUser) {
            val n = input.read(buf)
            // A read result of -1 means end of stream. Throwing here sends runStream into its
            // reconnect path.
            if (n < 0) throw IOException("输入流结束")
            if (n == 0) continue
            // buf is reused by the next read, so each chunk needs its own copy before it is
            // buffered.
            val chunk: ByteArray = buf.copyOf(n)
            bytesReceived += n
            correctionsBuffer.offer(chunk)
            // droppedCorrections is copied from the buffer so status reflects chunks the buffer discarded.
            _status.value = _status.value.copy(bytesReceived = bytesReceived, droppedCorrections = correctionsBuffer.dropped)
        }
    }

    // ---------------------------------------------------------------- HTTP 握手

    private class RelayHandshakeException(val reason: FailureReason) : Exception(reason.detail)

    /** GET 发起连接；返回已完成响应码校验、可读流式体的连接。非 200 响应抛 [RelayHandshakeException]。 */
    private fun performHandshake(config: RelayConfig): HttpURLConnection {
        val scheme = if (config.tls) "https" else "http"
        val url = URL("$scheme://${config.host}:${config.port}${config.normalizedPath}")
        val http = url.openConnection() as HttpURLConnection
        try {
            http.requestMethod = "GET"
            http.connectTimeout = CONNECT_TIMEOUT_MS
            http.readTimeout = HANDSHAKE_READ_TIMEOUT_MS
            http.useCaches = false
            http.instanceFollowRedirects = false   // 不跟随重定向
            // 鉴权：token 经 Authorization: Bearer 头送出。
            http.setRequestProperty("Authorization", "Bearer " + config.token)
            http.setRequestProperty("Accept", "application/octet-stream")
            http.setRequestProperty("Connection", "close")

            // Reading responseCode sends the request and waits for the status line, bounded by the
            // connect and read timeouts.
            val code = http.responseCode
            if (code != HTTP_OK) {
                // 401/403 鉴权失败：不重连。
                if (code == HTTP_UNAUTHORIZED || code == HTTP_FORBIDDEN) {
                    throw RelayHandshakeException(
                        FailureReason("AuthFailed", "鉴权失败（HTTP $code）"),
                    )
                }
                // 404 路径不存在：配置错误，同样不重连。
                if (code == HTTP_NOT_FOUND) {
                    throw RelayHandshakeException(
                        FailureReason("NotFound", "路径未找到（HTTP $code）"),
                    )
                }
                throw RelayHandshakeException(
                    FailureReason("ServerRejected", "服务端拒绝：HTTP $code"),
                )
            }
            // 成功流式体：清除读超时（长连接持续取帧）。
            http.readTimeout = 0
            // The caller takes ownership of the returned connection and must disconnect it.
            return http
        } catch (e: RelayHandshakeException) {
            // A rejected or failed handshake is disconnected before rethrowing, so no half-open
            // connection is left behind.
            disconnectQuietly(http)
            throw e
        } catch (e: IOException) {
            disconnectQuietly(http)
            throw e
        }
    }

    // ---------------------------------------------------------------- 工具

    private fun backoffDelay(config: RelayConfig, attempt: Int): Long {
        // A base below 100 ms is raised to 100, and the cap is never lower than the base.
        val base = config.reconnectBaseDelayMs.coerceAtLeast(MIN_BACKOFF_MS)
        val cap = config.reconnectMaxDelayMs.coerceAtLeast(base)
        var d = base
        // Each attempt doubles the delay, with at most 6 doublings. With base 1000 and max 30000:
        // attempt 0 gives 1000, attempt 3 gives 8000, and attempt 5 would give 32000 but is
        // clamped to 30000.
        repeat(attempt.coerceAtMost(MAX_BACKOFF_SHIFT)) { d = (d * 2).coerceAtMost(cap) }
        return d.coerceAtMost(cap)
    }

    /** 错误字符串脱敏：若含本轮 token 明文则打码。 */
    private fun redact(msg: String?): String? {
        // Read once, because connect can replace the volatile token at any time.
        val t = activeToken
        if (msg != null && !t.isNullOrEmpty()) {
            // Every occurrence of the token is masked, not just the first one.
            return msg.replace(t, "***")
        }
        return msg
    }

    private fun disconnectQuietly(c: HttpURLConnection?) {
        // Failures from disconnect are swallowed, since this runs during teardown and error paths.
        runCatching { c?.disconnect() }
    }

    companion object {
        private const val READ_BUFFER_SIZE = 1024
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val HANDSHAKE_READ_TIMEOUT_MS = 10_000
        private const val MIN_BACKOFF_MS = 100L
        /**
         * Limits doubling to a factor of 64 over the base before the cap applies.
         */
        private const val MAX_BACKOFF_SHIFT = 6

        private const val HTTP_OK = 200
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
    }
}
