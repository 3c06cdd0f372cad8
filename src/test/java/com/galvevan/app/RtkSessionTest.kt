package com.galvevan.app

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionConfig
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.testing.StubServer
import com.galvevan.testing.awaitMain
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From the launcher, with a USB receiver reading an NMEA log: the RTK session's GGA upstream and AR patrol. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RtkSessionTest {
    private val app = ApplicationProvider.getApplicationContext<GalveVanApplication>()
    private val nmea = javaClass.getResource("/rtk/fixed.nmea")!!.path
    private val usb = RtkChannelConfig(mode = RtkChannelMode.USB_SERIAL, usbDevice = "1a86:7523")
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Guides off; the USB stand-in: a host-capable device with the receiver attached, saved as the channel. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.container.guideController.setAutoEnabled(false)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
            System.setProperty(UsbSerialProber.INPUT_PROPERTY, nmea)
            shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(
                UsbDevice.Builder(
                    "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "QinHeng", "USB Serial", "1.0",
                    arrayOf(), null, false, false, false, false, false,
                ).build(android.hardware.usb.IUsbSerialReader.Default()),
                true,
            )
            app.container.rtkChannelStore.save(usb)
        }
    }).around(compose)

    @Before
    fun startsOnHome() = compose.waitUntil(30_000) { "黄陵县现场管线 · 3 段" in texts() }

    @After
    fun tearDown() {
        app.container.pauseRtkSession()
        awaitMain { !app.container.rtkSessionEngine.state.value.running }
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    private fun texts(): String = buildString {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { appendLine(it.text) }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    /** Home → 开始巡视 (the work hub) → 开始巡视 (AR). */
    private fun openAr() {
        repeat(2) { compose.onNodeWithText("开始巡视").performClick(); compose.waitForIdle() }
        assertTrue(texts(), "AR 巡检" in texts())
    }

    private fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun theReceiversGgaReachesTheCaster() {
        val ggaLog = File("target/stub-logs/caster-gga-${System.nanoTime()}.log")
        StubServer("NtripCaster", "RTCM32", "u:p", "stubs/data/rtcm3-frames.bin", ggaLog.path).use { caster ->
            val ntrip = RtkCorrectionConfig(
                mode = RtkCorrectionMode.DIRECT_NTRIP, ntripHost = "127.0.0.1", ntripPort = caster.port,
                ntripMountPoint = "RTCM32", ntripUser = "u", ntripPassword = "p", sendGga = true, ggaIntervalMs = 100,
            )
            app.container.rtkChannelStore.save(usb.copy(correction = ntrip))
            app.container.reloadRtkSession()
            openAr()
            compose.onNodeWithText("开始巡视").performClick()
            val ggaLines = File(nmea).readLines().filter { "GGA," in it }
            awaitMain { ggaLog.isFile && ggaLines.last() in ggaLog.readText() }
            assertTrue(ggaLog.readText(), ggaLog.readLines().all { it.substringAfter(' ') in ggaLines })
        }
    }

    @Test
    fun arPatrolAfterASessionReloadRecordsAndExportsItsPoints() {
        openAr()
        repeat(2) { back() }
        app.container.reloadRtkSession()
        openAr()
        compose.onNodeWithText("开始巡视").performClick()
        awaitMain { app.container.rtkSessionEngine.state.value.signal?.quality == SolutionQuality.FIXED }
        compose.waitForIdle()
        compose.onNodeWithText("结束巡视").performClick()
        compose.waitForIdle()
        val count = Regex("巡视结束：(\\d+) 个轨迹点").find(texts())!!.groupValues[1].toInt()
        assertTrue(texts(), count > 0)

        compose.onNodeWithText("导出轨迹($count)").performClick()
        awaitMain { "轨迹已导出" in texts() }
        val file = File(app.filesDir, "reports").listFiles()!!.single()
        assertEquals(count, Json.parseToJsonElement(file.readText()).jsonObject["points"]!!.jsonArray.size)
    }
}
