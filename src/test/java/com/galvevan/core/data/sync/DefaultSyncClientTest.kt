/*
 * Tests DefaultSyncClient against an in-process JDK HttpServer whose reply status and body are set
 * before each call, so every HTTP outcome can be checked against the client's result. The handler
 * records the Authorization header in seenAuth, which lets a test see what the client sent. The
 * push helper writes status and body and then makes one blocking call, so these shared fields
 * change only between requests.
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultSyncClientTest {
    private var status = 200
    private var body = ""
    private var seenAuth: String? = null
    /**
     * Port 0 lets the system pick a free loopback port, which is read back through
     * server.address.port to build the client URL.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            seenAuth = ex.requestHeaders.getFirst("Authorization")
            // The request body is drained and discarded before the reply is sent.
            ex.requestBody.readBytes()
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, so an empty reply sends headers
            // only.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = DefaultSyncClient(SyncConfig("http://127.0.0.1:${server.address.port}/", "tok"))

    @After fun stop() = server.stop(0)

    private fun push(code: Int, reply: String): Outcome<SyncResult> {
        status = code
        body = reply
        return runBlocking { client.pushInspections("{}") }
    }

    private fun reason(outcome: Outcome<*>) = (outcome as Outcome.Failure).reason

    @Test
    fun successDecodesCountsAndSendsTheBearerToken() {
        // The reply carries an unknown extra field and counts for only two groups, and the test
        // expects decoding to succeed anyway.
        val ok = push(200, """{"receivedAt":5,"counts":{"tasks":{"inserted":2},"defects":{"updated":1}},"extra":1}""")
        val counts = (ok as Outcome.Ok).value.counts
        assertEquals(listOf(2, 1), listOf(counts.tasks.inserted, counts.defects.updated))
        assertEquals("Bearer tok", seenAuth)
    }

    @Test
    fun statusCodesMapToFailureReasons() {
        // A 400 reply folds error and detail into one detail string. 401 and 403 both map to
        // AuthFailed. A 500 becomes NetworkError with the status in its detail. A 200 with an
        // empty body is MalformedResponse.
        assertEquals(FailureReason("Rejected", "BadSchema: missing id"), reason(push(400, """{"error":"BadSchema","detail":"missing id"}""")))
        assertEquals("AuthFailed", reason(push(401, "")).code)
        assertEquals("AuthFailed", reason(push(403, "")).code)
        assertEquals(FailureReason("NetworkError", "服务端返回 HTTP 500"), reason(push(500, "oops")))
        assertEquals("MalformedResponse", reason(push(200, "")).code)
    }

    @Test
    fun modelingReplyCarriesGroupedRevisionsAndCounts() {
        status = 200
        body = """{"counts":{"segments":{"inserted":1,"updated":2}},"revisions":{"segments":{"P1":3},"junctions":{"j1":4}}}"""
        val result = (runBlocking { client.pushModelingChanges("{}") } as Outcome.Ok).value
        // accepted for segments is expected to be inserted plus updated: 1 + 2 = 3.
        assertEquals(3, result.modelingCounts?.segments?.accepted)
        assertEquals(mapOf("P1" to 3), result.segmentRevisions)
        assertEquals(mapOf("j1" to 4), result.junctionRevisions)
    }
}
