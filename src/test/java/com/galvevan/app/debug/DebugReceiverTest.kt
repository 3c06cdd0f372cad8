/*
 * Sends debug broadcasts to the app package and reads each answer from debug/last.txt under the
 * external files directory. send deletes the previous answer, broadcasts the command with its
 * extras, and idles the main looper in 50 ms steps for up to 20 s until the file has content. The
 * test runs state, rtk configuration, start and stop in that order, so start runs after the rtk
 * command has saved a USB channel and the receiver is attached.
 */
package com.galvevan.app.debug

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.GalveVanApplication
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.testing.attachUsbReceiver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Debug commands sent as broadcasts to the manifest's receiver, answered in debug/last.txt. */
@RunWith(RobolectricTestRunner::class)
class DebugReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<GalveVanApplication>()
    private val last = File(app.getExternalFilesDir(null), "debug/last.txt")

    private fun send(vararg extras: Pair<String, String>): String {
        // Deleting first makes the wait below see only this command's answer.
        last.delete()
        val intent = Intent("com.galvevan.app.DEBUG").setPackage(app.packageName)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        val deadline = System.currentTimeMillis() + 20_000
        // length() is 0 both for a missing file and for an empty one, so the loop waits through
        // either case.
        while (last.length() == 0L && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // If the deadline passes with no file, readText throws and the test fails here.
        return last.readText()
    }

    @After
    fun tearDown() {
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    @Test
    fun stateRtkStartAndStopAnswerInLastTxt() {
        val state = send("cmd" to "state")
        assertTrue(state, "version=1.1.9 vc=156" in state && "channel=PLACEHOLDER" in state)

        // One broadcast sets both the correction mode and the USB device. The store is then loaded
        // to check what was persisted.
        val rtk = send("cmd" to "rtk", "mode" to "relay", "relay" to "http://127.0.0.1:9", "token" to "tok", "usb" to "1a86:7523")
        assertTrue(rtk, rtk.contains("✓ RTK 配置已写入：mode=SERVER_RELAY") && "usb=1a86:7523" in rtk)
        val saved = app.container.rtkChannelStore.load()
        assertEquals(RtkChannelMode.USB_SERIAL, saved.mode)
        assertEquals(RtkCorrectionMode.SERVER_RELAY, saved.correction.mode)
        assertEquals("tok", saved.correction.relayToken)

        // The USB stand-in: a host-capable device with the receiver attached, reading an NMEA log.
        attachUsbReceiver(app)
        val start = send("cmd" to "start")
        assertTrue(start, "running=true" in start)
        assertTrue(app.container.rtkSessionEngine.state.value.running)
        // Stop is checked both in the answer text and in the engine state.
        assertTrue(send("cmd" to "stop").contains("stopped"))
        assertEquals(false, app.container.rtkSessionEngine.state.value.running)
    }
}
