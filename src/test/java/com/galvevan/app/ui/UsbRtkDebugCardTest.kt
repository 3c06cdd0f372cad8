/*
 * Launches MainActivity with a USB receiver attached but with a saved RTK channel pointing at a
 * different device id. It then walks from the home screen to the RTK configuration page. A
 * five-second trial read of the absent device must report zero bytes and leave the NMEA scan
 * button enabled. That scan must then report the device as not found, naming its id.
 */
package com.galvevan.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.GalveVanApplication
import com.galvevan.app.MainActivity
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.testing.attachUsbReceiver
import com.galvevan.testing.screenText
import com.hoho.android.usbserial.driver.UsbSerialProber
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the launcher, with receiver 1a86:7523 attached: the RTK page's USB debug card aimed at a device that isn't. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UsbRtkDebugCardTest {
    private val app = ApplicationProvider.getApplicationContext<GalveVanApplication>()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer ExternalResource runs before the compose rule launches the activity, so the
     * disabled auto guide, the attached receiver and the saved channel config are all in place
     * when the app starts. Turning auto play off keeps a guide spotlight from covering the buttons
     * the test clicks.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.container.guideController.setAutoEnabled(false)
            attachUsbReceiver(app)
            app.container.rtkChannelStore.save(RtkChannelConfig(mode = RtkChannelMode.USB_SERIAL, usbDevice = "0403:6001"))
        }
    }).around(compose)

    /**
     * Waits for the home title so every test starts from a loaded home screen.
     */
    @Before
    fun startsOnHome() = compose.waitUntil(30_000) { "黄陵县现场管线 · 3 段" in compose.screenText() }

    /**
     * System properties are JVM-wide, so clearing the prober's input property keeps it from
     * carrying into later tests.
     */
    @After
    fun tearDown() {
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    @Test
    fun aProbeOfAnAbsentDeviceReadsNothingAndLeavesThePreviewOpen() {
        compose.onNodeWithText("更多工具").performClick()
        // The entry's text sits inside a merged node, hence the unmerged tree.
        compose.onNodeWithText("RTK 连接配置", useUnmergedTree = true).performClick()
        // The trial button lies below the fold on this screen size, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("试读 5 秒").performScrollTo().performClick()
        // The baud shows as 115200 even though the saved config set only the mode and the device.
        compose.waitUntil(10_000) { "0403:6001 @115200 · " in compose.screenText() }
        val preview = compose.onNodeWithText("扫描 NMEA 流（8s）").assertIsEnabled()
        // Passing the screen text as the message prints the whole screen if the byte count
        // differs.
        assertTrue(compose.screenText(), "0403:6001 @115200 · 0字节" in compose.screenText())
        preview.performClick()
        compose.waitUntil(10_000) { "📡 ✗ 未找到 USB 串口设备（0403:6001）" in compose.screenText() }
    }
}
