/*
 * Runs DefaultNtripClient against a caster started by StubServer with mountpoint RTCM32,
 * credentials u:p, an RTCM frame file and a GGA log path. The client streams corrections until as
 * many bytes as the frame file holds have arrived. The test then waits until the GGA string it
 * supplied shows up in the caster's log. A wrong password and an unknown mountpoint must fail with
 * their own failure codes.
 */
package com.galvevan.core.rtk.impl

import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.NtripConfig
import com.galvevan.core.rtk.api.NtripFailureCodes
import com.galvevan.core.rtk.api.NtripProtocol
import com.galvevan.testing.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's NTRIP client against the stand-in caster (stubs/NtripCaster.java). */
class DefaultNtripClientStubCasterTest {
    private val frames = File("stubs/data/rtcm3-frames.bin").readBytes()
    /**
     * The nanoTime suffix gives each run a fresh log, so text left by an earlier run cannot end
     * the wait at 115.
     */
    private val ggaLog = File("target/stub-logs/caster-gga-${System.nanoTime()}.log")
    private val caster = StubServer("NtripCaster", "RTCM32", "u:p", "stubs/data/rtcm3-frames.bin", ggaLog.path)

    /**
     * GGA goes out every 100 ms. The 60 s reconnect base delay is longer than the 10 s timeout
     * below.
     */
    private fun config(password: String = "p", mountpoint: String = "RTCM32") = NtripConfig(
        host = "127.0.0.1", port = caster.port, mountpoint = mountpoint, username = "u", password = password,
        protocol = NtripProtocol.V1, sendGga = true, ggaIntervalMs = 100, reconnectBaseDelayMs = 60_000,
    )

    @After
    fun tearDown() = caster.close()

    @Test
    fun streamsTheCastersFramesKeepsTheGgaAndRefusesBadLogins() = runBlocking {
        val gga = "\$GPGGA,021530.00,3635.1180,N,10929.3700,E,4,18,0.7,958.2,M,-28.1,M,1.0,0000*4B"
        val client = DefaultNtripClient { gga }
        assertEquals(Outcome.Ok(Unit), client.connect(config()))
        val received = ByteArrayOutputStream()
        withTimeout(10_000) {
            // takeWhile checks the running total after each chunk, so the last chunk can
            // overshoot, hence the copyOf before comparing.
            client.corrections.takeWhile { received.write(it); received.size() < frames.size }.collect()
            // Polls every 100 ms until the log file exists and contains the GGA line.
            while (!ggaLog.isFile || gga !in ggaLog.readText()) delay(100)
        }
        client.close()
        assertArrayEquals(frames, received.toByteArray().copyOf(frames.size))

        // Each refusal uses a new client with default arguments.
        val refused = DefaultNtripClient().connect(config(password = "wrong"))
        assertEquals(NtripFailureCodes.AUTH_FAILED, (refused as Outcome.Failure).reason.code)
        val unknown = DefaultNtripClient().connect(config(mountpoint = "NOPE"))
        assertEquals(NtripFailureCodes.MOUNTPOINT_NOT_FOUND, (unknown as Outcome.Failure).reason.code)
    }
}
