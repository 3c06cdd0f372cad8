/*
 * Tests DefaultNtripClient against a loopback ServerSocket. Each answer() call accepts one
 * connection on its own thread, records the request header lines into request, writes a scripted
 * response and closes after 300 ms. request is shared between those threads and the test, which
 * reads it only after the client has returned data or a result. The cases cover the V2 and V1
 * handshakes, the mapping of status lines to failure codes, a close during a reconnect handshake,
 * and config checks made before any connection.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.NtripConfig
import com.galvevan.core.rtk.api.NtripFailureCodes
import com.galvevan.core.rtk.api.NtripProtocol
import com.galvevan.core.rtk.api.NtripState
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultNtripClientTest {
    /**
     * Port 0 picks a free port, which config() reads back through localPort.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val request = StringBuilder()

    /** Answers one connection with [response], after reading the request up to its blank line. */
    private fun answer(response: ByteArray) = thread(isDaemon = true) {
        server.accept().use { s ->
            val input = s.getInputStream().bufferedReader(Charsets.US_ASCII)
            while (true) {
                val line = input.readLine() ?: break
                // readLine drops the CR and the blank line ends the headers, so request holds
                // lines ending in '\n' alone, as 183 expects.
                if (line.isEmpty()) break
                request.append(line).append('\n')
            }
            s.getOutputStream().write(response)
            s.getOutputStream().flush()
            // Holding the socket open 300 ms gives the client time to read the body before the
            // close.
            Thread.sleep(300)
        }
    }

    private fun config(protocol: NtripProtocol = NtripProtocol.V2) = NtripConfig(
        host = "127.0.0.1", port = server.localPort, mountpoint = "/RTCM32", username = "u", password = "p",
        protocol = protocol, reconnectBaseDelayMs = 60_000,
    )

    @After
    fun tearDown() = server.close()

    @Test
    fun v2HandshakeSendsCredentialsAndStreamsOnlyTheBody() = runBlocking {
        // The client must emit exactly these body bytes, with the HTTP header stripped.
        val rtcm = byteArrayOf(0xD3.toByte(), 0x00, 0x13, 0x3E)
        answer("HTTP/1.1 200 OK\r\nContent-Type: gnss/data\r\n\r\n".toByteArray() + rtcm)
        val client = DefaultNtripClient()
        assertEquals(Outcome.Ok(Unit), client.connect(config()))
        val first = withTimeout(5_000) { client.corrections.first() }
        assertArrayEquals(rtcm, first)
        assertEquals(NtripState.STREAMING, client.status.value.state)
        assertTrue(request.startsWith("GET /RTCM32 HTTP/1.1\n"))
        val auth = Base64.getEncoder().encodeToString("u:p".toByteArray())
        // Basic credentials are base64 of "username:password", here "u:p".
        assertTrue(request.contains("Authorization: Basic $auth\n"))
        client.close()
        assertEquals(NtripState.DISCONNECTED, client.status.value.state)
    }

    @Test
    fun v1IcyOkIsAccepted() = runBlocking {
        answer("ICY 200 OK\r\n".toByteArray() + byteArrayOf(1, 2, 3))
        val client = DefaultNtripClient()
        assertEquals(Outcome.Ok(Unit), client.connect(config(NtripProtocol.V1)))
        assertArrayEquals(byteArrayOf(1, 2, 3), withTimeout(5_000) { client.corrections.first() })
        // V1 sends an HTTP/1.0 request and must accept an "ICY 200 OK" status line.
        assertTrue(request.startsWith("GET /RTCM32 HTTP/1.0\n"))
        client.close()
    }

    @Test
    fun rejectedStatusLinesFailWithTheirCodeAndEndInError() = runBlocking {
        val cases = listOf(
            "HTTP/1.1 401 Unauthorized" to NtripFailureCodes.AUTH_FAILED,
            "ICY 401 Bad Password" to NtripFailureCodes.AUTH_FAILED,
            "HTTP/1.1 404 Not Found" to NtripFailureCodes.MOUNTPOINT_NOT_FOUND,
            "HTTP/1.1 500 Internal Server Error" to NtripFailureCodes.SERVER_REJECTED,
            "SOURCETABLE 200 OK" to NtripFailureCodes.SERVER_REJECTED,
        )
        // Each answer() serves the next connection. The status line is the assertion message, so a
        // failing case names itself.
        for ((line, code) in cases) {
            answer("$line\r\n\r\n".toByteArray())
            val client = DefaultNtripClient()
            val outcome = client.connect(config())
            assertEquals(line, code, (outcome as Outcome.Failure).reason.code)
            assertEquals(NtripState.ERROR, client.status.value.state)
        }
    }

    @Test
    fun closeDuringAReconnectHandshakeClosesTheNewSocketAndStaysDisconnected() = runBlocking {
        // This connection is closed after 300 ms. With the 100 ms base delay the client
        // reconnects, and the test accepts that second connection by hand.
        val dropped = answer("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        val client = DefaultNtripClient()
        assertEquals(Outcome.Ok(Unit), client.connect(config().copy(reconnectBaseDelayMs = 100)))
        dropped.join()
        server.accept().use { s ->
            val input = s.getInputStream()
            // Reads raw bytes, so the CRs stay in, and stops at the CRLF blank line. Only the tail
            // of request is checked, so lines left by the first request do not matter.
            while (!request.endsWith("\r\n\r\n")) request.append(input.read().toChar())
            client.close()
            // A 200 written after close must not revive the client. A read of -1 means the client
            // closed the new socket, and soTimeout turns a hang into a SocketTimeoutException.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
            s.soTimeout = 5_000
            assertEquals(-1, input.read())
        }
        assertEquals(NtripState.DISCONNECTED, client.status.value.state)
    }

    @Test
    fun invalidConfigFailsBeforeAnyConnection() = runBlocking {
        // No answer() thread is started, so the INVALID_CONFIG result for a blank mountpoint has
        // to come before any connection attempt.
        val outcome = DefaultNtripClient().connect(config().copy(mountpoint = " "))
        assertEquals(NtripFailureCodes.INVALID_CONFIG, (outcome as Outcome.Failure).reason.code)
    }
}
