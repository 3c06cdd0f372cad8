package com.galvevan.core.rtk.impl

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.NtripClient
import com.galvevan.core.rtk.api.NtripConfig
import com.galvevan.core.rtk.api.NtripProtocol
import com.galvevan.core.rtk.api.NtripState
import com.galvevan.core.rtk.api.NtripStatus
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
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
import kotlinx.coroutines.flow.update

class DefaultNtripClient(
    private val ggaProvider: () -> String? = { null },
) : NtripClient {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val correctionsBuffer = CorrectionsBuffer()

    private val _status = MutableStateFlow(NtripStatus(NtripState.DISCONNECTED))

    override val corrections: Flow<ByteArray>
        get() = correctionsBuffer.flow
    override val status: StateFlow<NtripStatus>
        get() = _status

    private var socket: Socket? = null
    private var streamJob: Job? = null
    private var ggaJob: Job? = null

    @Volatile private var closedByUser = false

    // Password of the current connection; redact() scrubs it from error details.
    @Volatile private var activePassword: String? = null

    override suspend fun connect(config: NtripConfig): Outcome<Unit> = withContext(Dispatchers.IO) {
        config.validate()?.let { reason ->
            _status.value = NtripStatus(NtripState.ERROR, detail = reason.detail)
            return@withContext Outcome.Failure(reason)
        }

        closeInternal()
        correctionsBuffer.drain()
        closedByUser = false
        activePassword = config.password
        _status.value = NtripStatus(NtripState.CONNECTING, detail = null)

        val connected = try {
            performHandshake(config)
        } catch (e: NtripHandshakeException) {
            _status.value = NtripStatus(NtripState.ERROR, detail = e.reason.detail)
            return@withContext Outcome.Failure(e.reason)
        } catch (e: Exception) {
            val detail = redact(e.message) ?: ""
            _status.value = NtripStatus(NtripState.ERROR, detail = detail)
            return@withContext Outcome.Failure(
                FailureReason("NetworkError", redact(e.message)),
            )
        }

        socket = connected
        _status.value = NtripStatus(NtripState.STREAMING, 0L)

        streamJob = scope.launch { runStream(config, connected) }
        if (config.sendGga) {
            ggaJob = scope.launch { ggaLoop(config) }
        }
        Outcome.Ok(Unit)
    }

    override suspend fun close() {
        closeInternal()
    }

    private suspend fun closeInternal() {
        closedByUser = true
        ggaJob?.cancel()
        ggaJob = null
        streamJob?.cancel()
        streamJob = null
        withContext(Dispatchers.IO) {
            closeQuietly(socket)
            socket = null
        }
        _status.value = _status.value.copy(
            state = NtripState.DISCONNECTED,
            reconnectAttempt = 0,
        )
    }

    // Owns the streaming connection: pumps bytes from the socket into
    // correctionsBuffer until the socket dies, then reconnects with exponential
    // backoff until close() or cancellation. A handshake rejection ends the
    // loop in ERROR instead of retrying. Its status writes leave the DISCONNECTED
    // that close() sets in place.
    private suspend fun runStream(config: NtripConfig, initialSocket: Socket?) {
        var sock = initialSocket
        var attempt = 0
        while (coroutineContext.isActive && !closedByUser) {
            if (sock == null) {
                sock = try {
                    performHandshake(config).also { socket = it }
                } catch (e: NtripHandshakeException) {
                    // A terminal handshake failure (bad password, bogus mountpoint,
                    // unhandled status) won't fix itself — stop here and let the
                    // caller see ERROR instead of hammering the caster with retries.
                    _status.update { if (closedByUser) it else it.copy(
                        state = NtripState.ERROR,
                        detail = e.reason.detail,
                    ) }
                    return
                } catch (e: Exception) {
                    val nextAttempt = attempt + 1
                    _status.update { if (closedByUser) it else it.copy(
                        state = NtripState.RECONNECTING,
                        reconnectAttempt = nextAttempt,
                        detail = redact(e.message),
                    ) }
                    val delayMs = backoffDelay(config, attempt)
                    attempt = nextAttempt
                    delay(delayMs)
                    continue
                }
            }
            // A fresh stream starts without any backlog left over from an
            // earlier socket.
            correctionsBuffer.drain()
            _status.update { if (closedByUser) it else it.copy(
                state = NtripState.STREAMING,
                reconnectAttempt = 0,
                detail = null,
            ) }
            attempt = 0

            // The stream only ever ends in an error; a normal return is treated as one too.
            val err: Exception = try {
                readStream(sock)
                IOException("")
            } catch (e: Exception) {
                e
            }

            if (closedByUser || !coroutineContext.isActive) {
                // close() may have run during a reconnect handshake, after it cleared the socket.
                closeQuietly(sock)
                return
            }

            closeQuietly(sock)
            socket = null
            sock = null
            _status.update { if (closedByUser) it else it.copy(
                state = NtripState.RECONNECTING,
                reconnectAttempt = attempt + 1,
                detail = redact(err.message),
            ) }
            attempt = 1
            delay(backoffDelay(config, 0))
        }
    }

    private suspend fun readStream(active: Socket) {
        val input = active.getInputStream()
        val buffer = ByteArray(READ_BUFFER_SIZE)
        var totalBytes = _status.value.bytesReceived
        while (coroutineContext.isActive && !closedByUser) {
            val read = input.read(buffer)
            if (read < 0) throw IOException("")
            if (read == 0) continue
            totalBytes += read
            val chunk: ByteArray = buffer.copyOf(read)
            correctionsBuffer.offer(chunk)
            _status.update { it.copy(
                bytesReceived = totalBytes,
                droppedCorrections = correctionsBuffer.dropped,
            ) }
        }
    }

    // Every config.ggaIntervalMs, while STREAMING, writes `ggaProvider()` to the
    // caster. A null/blank provider result, or a socket that isn't up right
    // now, is silently skipped.
    private suspend fun ggaLoop(config: NtripConfig) {
        while (coroutineContext.isActive && !closedByUser) {
            delay(config.ggaIntervalMs)
            if (_status.value.state != NtripState.STREAMING) continue
            val gga = ggaProvider()?.trim()
            if (gga.isNullOrEmpty()) continue
            val target = socket ?: continue
            try {
                val out = target.getOutputStream()
                out.write((gga + "\r\n").toByteArray(Charsets.US_ASCII))
                out.flush()
            } catch (_: IOException) {
                // Best-effort: a GGA write failing isn't worth tearing the
                // connection down for — runStream's own read loop will notice
                // the dead socket on its next read and handle reconnect.
            }
        }
    }

    // Opens a TCP connection, sends the request and reads just enough of the
    // response to decide whether the caster granted the stream. A rejection
    // throws NtripHandshakeException carrying a FailureReason; I/O errors are
    // rethrown as they are. The socket is closed on any failure.
    private fun performHandshake(config: NtripConfig): Socket {
        val sock = Socket()
        try {
            sock.connect(InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS)
            // Bounds the handshake reads so a silent caster can't block forever.
            sock.soTimeout = HANDSHAKE_READ_TIMEOUT_MS

            sock.getOutputStream().apply {
                write(buildRequest(config))
                flush()
            }

            val input = sock.getInputStream()
            val statusLine = readLine(input)
                ?: throw NtripHandshakeException(
                    FailureReason("NetworkError", ""),
                )
            interpretStatusLine(statusLine, input)
            // Handshake done — clear the read timeout for the long-lived
            // correction stream.
            sock.soTimeout = 0
            return sock
        } catch (e: NtripHandshakeException) {
            closeQuietly(sock)
            throw e
        } catch (e: java.io.IOException) {
            closeQuietly(sock)
            throw e
        }
    }

    private fun interpretStatusLine(statusLine: String, input: InputStream) {
        val upper = statusLine.lowercase()
        when {
            // NTRIP v1 caster ("ICY 200 OK")
            upper.startsWith("icy") -> when {
                upper.contains("200") -> return
                upper.contains("bad password") || upper.contains("unauthorized") -> throw authFailed(httpCode = null)
                upper.contains("not found") -> throw mountpointNotFound(httpCode = null)
                else -> throw NtripHandshakeException(
                    FailureReason("ServerRejected", "无法识别的响应：${statusLine.trim()}"),
                )
            }

            // HTTP/1.x caster ("HTTP/1.1 200 OK")
            statusLine.startsWith("HTTP/") -> {
                // drain the rest of the header block so we don't leave unread bytes
                // sitting in the socket buffer (and so a blank-line-terminated
                // header block is fully consumed even when we fail here)
                while (readLine(input)?.isNotEmpty() == true) { /* discard */ }
                val code = httpStatusCode(statusLine)
                when (code) {
                    200 -> return
                    401, 403 -> throw authFailed(httpCode = code)
                    404 -> throw mountpointNotFound(httpCode = code)
                    else -> throw NtripHandshakeException(
                        FailureReason("ServerRejected", "$code"),
                    )
                }
            }

            else -> throw NtripHandshakeException(
                FailureReason("ServerRejected", "无法识别的响应：${statusLine.trim()}"),
            )
        }
    }

    private fun authFailed(httpCode: Int?): NtripHandshakeException {
        val detail = if (httpCode == null) "" else "$httpCode"
        return NtripHandshakeException(FailureReason("AuthFailed", detail))
    }

    private fun mountpointNotFound(httpCode: Int?): NtripHandshakeException {
        val detail = if (httpCode == null) "" else "挂载点无效（HTTP $httpCode"
        return NtripHandshakeException(FailureReason("MountpointNotFound", detail))
    }

    private fun buildRequest(config: NtripConfig): ByteArray {
        val mountpoint = config.normalizedMountpoint
        val sb = StringBuilder()
        // v2 is an HTTP/1.1 request with a Host header; v1 is an HTTP/1.0 request.
        if (config.protocol == NtripProtocol.V2) {
            sb.append("GET /").append(mountpoint).append(" HTTP/1.1\r\n")
            sb.append("Host: ").append(config.host).append(':').append(config.port).append("\r\n")
            sb.append("Ntrip-Version: Ntrip/2.0\r\n")
        } else {
            sb.append("GET /").append(mountpoint).append(" HTTP/1.0\r\n")
            sb.append("Ntrip-Version: Ntrip/1.0\r\n")
        }
        sb.append("User-Agent: NTRIP GalveVan/1.0\r\n")
        sb.append("Accept: */*\r\n")
        if (config.hasCredentials) {
            val credentials = "${config.username.orEmpty()}:${config.password.orEmpty()}"
            val encoded = Base64Encoder.encode(credentials.toByteArray(Charsets.UTF_8))
            sb.append("Authorization: Basic ").append(encoded).append("\r\n")
        }
        sb.append("Connection: close\r\n")
        sb.append("\r\n")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    // Reads one LF-terminated line (LF excluded, trailing CR dropped). Returns
    // null if the stream ends before any byte is read; a partial line at the
    // end of the stream is returned as it is.
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == LF) {
                return sb.toString().trimEnd(CR)
            }
            sb.append(b.toChar())
            if (sb.length >= MAX_HEADER_LINE_LENGTH) {
                // Safety valve: a malformed/never-ending header line must not grow
                // unbounded. Return what has been read so far.
                return sb.toString()
            }
        }
    }

    private fun httpStatusCode(statusLine: String): Int {
        val tokens = statusLine.split(' ')
        return tokens.getOrNull(1)?.toIntOrNull() ?: -1
    }

    // min(base * 2^attempt, max), with base raised to at least MIN_BACKOFF_MS
    // and max to at least base.
    private fun backoffDelay(config: NtripConfig, attempt: Int): Long {
        val base = config.reconnectBaseDelayMs.coerceAtLeast(MIN_BACKOFF_MS)
        val max = config.reconnectMaxDelayMs.coerceAtLeast(base)
        val shift = attempt.coerceAtMost(MAX_BACKOFF_SHIFT)
        var delay = base
        repeat(shift) { delay = (delay * 2).coerceAtMost(max) }
        return delay.coerceAtMost(max)
    }

    // Scrubs the active password from any text before it leaves this class.
    private fun redact(text: String?): String? {
        val password = activePassword
        if (text == null || password.isNullOrEmpty()) return text
        return text.replace(password, "***")
    }

    private fun closeQuietly(target: Socket?) {
        runCatching { target?.close() }
    }

    private class NtripHandshakeException(val reason: FailureReason) : Exception(reason.detail)

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        // Bounds each blocking handshake read (status line and response
        // headers) so a caster that accepts the connection and then stays
        // silent can't stall connect(). Reset to 0 (no timeout) after a
        // successful handshake — see performHandshake.
        private const val HANDSHAKE_READ_TIMEOUT_MS = 10_000
        private const val READ_BUFFER_SIZE = 1024
        private const val CR = '\r'
        // Line feed byte.
        private const val LF = 10
        private const val MAX_HEADER_LINE_LENGTH = 8192
        private const val MIN_BACKOFF_MS = 100L
        // Caps the number of doublings so the delay computation stays bounded.
        private const val MAX_BACKOFF_SHIFT = 6
    }
}
