/*
 * Serves a relay at /rtcm from the JDK HttpServer. The handler records the Authorization header
 * into auth and answers with the status held in code. On 200 it streams three bytes and ends the
 * response, which the source sees as a dropped stream. The first test checks the bytes, the Bearer
 * token and the RECONNECTING status after the drop. The second checks that HTTP rejections end in
 * ERROR with mapped failure codes.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.CorrectionState
import com.galvevan.core.rtk.api.RelayConfig
import com.galvevan.core.rtk.api.RelayFailureCodes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultRelayCorrectionSourceTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * code and auth are written on server threads and read by the test, so they are volatile.
     */
    @Volatile private var code = 200
    @Volatile private var auth: String? = null

    init {
        server.createContext("/rtcm") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            if (code == 200) {
                // A length of 0 sends the body chunked with no fixed size.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(byteArrayOf(0xD3.toByte(), 1, 2))
                ex.responseBody.flush()
            } else {
                // A length of -1 means no body at all.
                ex.sendResponseHeaders(code, -1)
            }
            // Closing the exchange ends the stream after three bytes, which gives the test at 330
            // its drop.
            ex.close()
        }
        server.start()
    }

    /**
     * This initializer runs after the init block, when the server is already bound and started, so
     * its port can be read.
     */
    private val config = RelayConfig(
        host = "127.0.0.1", port = server.address.port, token = "tok", reconnectBaseDelayMs = 60_000,
    )

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun streamsBytesThenReportsReconnectingWhenTheServerCloses() = runBlocking {
        val source = DefaultRelayCorrectionSource()
        assertEquals(Outcome.Ok(Unit), source.connect(config))
        assertArrayEquals(byteArrayOf(0xD3.toByte(), 1, 2), withTimeout(5_000) { source.corrections.first() })
        assertEquals("Bearer tok", auth)
        val dropped = withTimeout(5_000) { source.status.first { it.state == CorrectionState.RECONNECTING } }
        // After the single drop the status shows one reconnect attempt and all 3 bytes counted.
        assertEquals(1, dropped.reconnectAttempt)
        assertEquals(3L, dropped.bytesReceived)
        source.close()
        assertEquals(CorrectionState.DISCONNECTED, source.status.value.state)
    }

    @Test
    fun httpRejectionsMapToFailureCodesWithoutRetry() = runBlocking {
        for ((http, expected) in listOf(
            401 to RelayFailureCodes.AUTH_FAILED,
            403 to RelayFailureCodes.AUTH_FAILED,
            404 to RelayFailureCodes.NOT_FOUND,
            503 to RelayFailureCodes.SERVER_REJECTED,
        )) {
            // Each case changes the handler's status before a new source connects. Each one must
            // end in ERROR rather than RECONNECTING.
            code = http
            val source = DefaultRelayCorrectionSource()
            val outcome = source.connect(config)
            assertEquals("$http", expected, (outcome as Outcome.Failure).reason.code)
            assertEquals(CorrectionState.ERROR, source.status.value.state)
        }
    }
}
