/*
 * Runs UsbRtkDiffTrial.run with an attached USB receiver and a StubServer relay that accepts the
 * token tok and serves RTCM frames from a data file. The trial reads its relay settings from
 * SharedPreferencesRtkChannelStore. With nothing saved it reports an empty token, and with a wrong
 * token the relay connection fails. With the right token it writes corrections and reports a fix.
 */
package com.galvevan.app.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkCorrectionConfig
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.device.SharedPreferencesRtkChannelStore
import com.galvevan.testing.StubServer
import com.galvevan.testing.attachUsbReceiver
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The USB differential trial: relay stand-in (stubs/RtcmRelay.java) into the USB serial stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbRtkDiffTrialTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val relay = StubServer("RtcmRelay", "tok", "stubs/data/rtcm3-frames.bin")

    @After
    fun tearDown() {
        relay.close()
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    /**
     * Saves the placeholder config with only the correction switched to server relay, at the local
     * port the relay listens on.
     */
    private fun saveRelay(token: String) = SharedPreferencesRtkChannelStore(context).save(
        RtkChannelConfig.PLACEHOLDER.copy(
            correction = RtkCorrectionConfig(
                mode = RtkCorrectionMode.SERVER_RELAY, relayBaseUrl = "http://127.0.0.1:${relay.port}", relayToken = token,
            ),
        ),
    )

    @Test
    fun trialPumpsRelayCorrectionsIntoThePortAndReportsTheFix() = runBlocking {
        attachUsbReceiver(context)
        // Nothing has been saved yet in this test's preferences, so the relay token is empty.
        assertEquals("✗ 中继 token 为空：先在设置里保存一次中继配置", UsbRtkDiffTrial.run(context, "1a86:7523", 115200, 1).text)

        saveRelay("wrong")
        assertTrue(UsbRtkDiffTrial.run(context, "1a86:7523", 115200, 1).text.startsWith("✗ 连中继失败："))

        saveRelay("tok")
        val progress = mutableListOf<String>()
        // With 3 as the last argument, the report reads 3s and the progress callback collects
        // exactly three lines.
        val report = UsbRtkDiffTrial.run(context, "1a86:7523", 115200, 3) { progress += it }
        assertTrue(report.text, report.ok)
        assertTrue(report.text, report.text.startsWith("✓ 回灌 3s：写入 ") && "解状态 固定解" in report.text)
        assertEquals(3, progress.size)
    }
}
