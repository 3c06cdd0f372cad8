/*
 * Runs DefaultRelayCorrectionSource against a relay started by StubServer with token "tok" and an
 * RTCM frame file. The source streams until the frame file's byte count has arrived, and the bytes
 * must match. A wrong token must then fail with AUTH_FAILED and an unknown path with NOT_FOUND.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RelayConfig
import com.galvevan.core.rtk.api.RelayFailureCodes
import com.galvevan.testing.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's relay source against the stand-in relay (stubs/RtcmRelay.java). */
class DefaultRelayCorrectionSourceStubRelayTest {
    private val frames = File("stubs/data/rtcm3-frames.bin").readBytes()
    private val relay = StubServer("RtcmRelay", "tok", "stubs/data/rtcm3-frames.bin")
    /**
     * path keeps its default here. The 60 s reconnect base delay is longer than the 10 s timeout
     * below.
     */
    private val config = RelayConfig(host = "127.0.0.1", port = relay.port, token = "tok", reconnectBaseDelayMs = 60_000)

    @After
    fun tearDown() = relay.close()

    @Test
    fun streamsTheRelaysFramesAndRefusesAWrongTokenOrPath() = runBlocking {
        val source = DefaultRelayCorrectionSource()
        assertEquals(Outcome.Ok(Unit), source.connect(config))
        val received = ByteArrayOutputStream()
        withTimeout(10_000) {
            // The last chunk may pass frames.size, which is why 277 trims with copyOf before
            // comparing.
            source.corrections.takeWhile { received.write(it); received.size() < frames.size }.collect()
        }
        source.close()
        assertArrayEquals(frames, received.toByteArray().copyOf(frames.size))

        // Both refusals use new sources built from copies of the same config, each changing one
        // field.
        val refused = DefaultRelayCorrectionSource().connect(config.copy(token = "wrong"))
        assertEquals(RelayFailureCodes.AUTH_FAILED, (refused as Outcome.Failure).reason.code)
        val missing = DefaultRelayCorrectionSource().connect(config.copy(path = "/other"))
        assertEquals(RelayFailureCodes.NOT_FOUND, (missing as Outcome.Failure).reason.code)
    }
}
