/*
 * Runs the RTK session end to end under Robolectric, from home into AR patrol, with a USB receiver
 * whose port reads an NMEA log file. Before the activity starts, the rule chain disables guides,
 * attaches the receiver and saves the USB channel. Each test may then save a new channel config
 * and reload the session through the container. One test checks that the GGA lines a local caster
 * server receives came from the log. The other ends a patrol and compares the reported point count
 * with the exported JSON. tearDown pauses the session, waits for it to stop and clears the system
 * property the receiver set.
 */
package com.galvevan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionConfig
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.testing.StubServer
import com.galvevan.testing.attachUsbReceiver
import com.galvevan.testing.awaitMain
import com.galvevan.testing.back
import com.galvevan.testing.screenText
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the launcher, with a USB receiver reading an NMEA log: the RTK session's GGA upstream and AR patrol. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RtkSessionTest {
    private val app = ApplicationProvider.getApplicationContext<GalveVanApplication>()
    /**
     * lateinit because the path is only known once attachUsbReceiver runs inside the rule's
     * before().
     */
    private lateinit var nmea: String
    /**
     * The base channel, which the GGA test copies with a correction config added.
     */
    private val usb = RtkChannelConfig(mode = RtkChannelMode.USB_SERIAL, usbDevice = "1a86:7523")
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Guides off; the USB stand-in: a host-capable device with the receiver attached, saved as the channel. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.container.guideController.setAutoEnabled(false)
            nmea = attachUsbReceiver(app)
            app.container.rtkChannelStore.save(usb)
        }
    }).around(compose)

    @Before
    fun startsOnHome() = compose.waitUntil(30_000) { "黄陵县现场管线 · 3 段" in compose.screenText() }

    @After
    fun tearDown() {
        app.container.pauseRtkSession()
        // awaitMain keeps running the main looper until the engine reports it has stopped, so no
        // session carries into the next test.
        awaitMain { !app.container.rtkSessionEngine.state.value.running }
        // Clears the property attachUsbReceiver set.
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    /** Home → 开始巡视 (the work hub) → 开始巡视 (AR). */
    private fun openAr() {
        // Home and the hub both show 开始巡视, so it is tapped twice to reach the AR screen.
        repeat(2) { compose.onNodeWithText("开始巡视").performClick(); compose.waitForIdle() }
        assertTrue(compose.screenText(), "AR 巡检" in compose.screenText())
    }

    @Test
    fun theReceiversGgaReachesTheCaster() {
        // The nanoTime suffix gives each run a fresh file, so lines from an earlier run can't
        // satisfy the checks.
        val ggaLog = File("target/stub-logs/caster-gga-${System.nanoTime()}.log")
        // use closes the server when the block ends, including when an assertion fails.
        StubServer("NtripCaster", "RTCM32", "u:p", "stubs/data/rtcm3-frames.bin", ggaLog.path).use { caster ->
            val ntrip = RtkCorrectionConfig(
                mode = RtkCorrectionMode.DIRECT_NTRIP, ntripHost = "127.0.0.1", ntripPort = caster.port,
                ntripMountPoint = "RTCM32", ntripUser = "u", ntripPassword = "p", sendGga = true, ggaIntervalMs = 100,
            )
            // sendGga with a 100 ms interval is saved first, and the session is reloaded
            // afterwards so that it runs with this correction config.
            app.container.rtkChannelStore.save(usb.copy(correction = ntrip))
            app.container.reloadRtkSession()
            openAr()
            // On the AR screen this tap starts the patrol.
            compose.onNodeWithText("开始巡视").performClick()
            val ggaLines = File(nmea).readLines().filter { "GGA," in it }
            // Waits until the last GGA line of the receiver's log shows up in the caster's log.
            awaitMain { ggaLog.isFile && ggaLines.last() in ggaLog.readText() }
            // Every logged line has a prefix before its first space, and the rest must match a GGA
            // line from the receiver's log exactly.
            assertTrue(ggaLog.readText(), ggaLog.readLines().all { it.substringAfter(' ') in ggaLines })
        }
    }

    @Test
    fun arPatrolAfterASessionReloadRecordsAndExportsItsPoints() {
        openAr()
        // Leaves AR and the hub before reloading, so the patrol below runs on a session reloaded
        // while AR was closed.
        repeat(2) { compose.back() }
        app.container.reloadRtkSession()
        openAr()
        compose.onNodeWithText("开始巡视").performClick()
        // Waits for a FIXED solution before ending the patrol, so positions have been published
        // for it to record.
        awaitMain { app.container.rtkSessionEngine.state.value.signal?.quality == SolutionQuality.FIXED }
        compose.waitForIdle()
        compose.onNodeWithText("结束巡视").performClick()
        compose.waitForIdle()
        // The !! fails the test if the end message with its point count never appears.
        val count = Regex("巡视结束：(\\d+) 个轨迹点").find(compose.screenText())!!.groupValues[1].toInt()
        assertTrue(compose.screenText(), count > 0)

        compose.onNodeWithText("导出轨迹($count)").performClick()
        awaitMain { "轨迹已导出" in compose.screenText() }
        // single() requires the export to be the only file in reports.
        val file = File(app.filesDir, "reports").listFiles()!!.single()
        assertEquals(count, Json.parseToJsonElement(file.readText()).jsonObject["points"]!!.jsonArray.size)
    }
}
