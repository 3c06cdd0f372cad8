/*
 * Runs RtkSessionEngine end to end on Robolectric with UsbSerialRtkTransport. A recorded NMEA log
 * is named through UsbSerialProber.INPUT_PROPERTY, and a shadow USB device is registered with the
 * UsbManager. The test starts the engine, waits on its state flow for a FIXED pose and then a
 * FIXED link, checks channel, signal and local pose, and finally stops it. tearDown cancels the
 * scope and clears the property, so later tests inherit neither running coroutines nor the log
 * path.
 */
package com.galvevan.core.device

import android.app.Application
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.core.rtk.impl.UsbSerialRtkTransport
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RtkSessionEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The engine's coroutines run under this scope, which tearDown cancels; SupervisorJob keeps
     * one failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        scope.cancel()
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    @Test
    fun usbSessionFedAnNmeaLogPublishesAFixedPose() = runBlocking {
        // Sets UsbSerialProber's INPUT_PROPERTY to the path of the fixed.nmea test resource, which
        // the serial transport is then fed from.
        System.setProperty(UsbSerialProber.INPUT_PROPERTY, javaClass.getResource("/rtk/fixed.nmea")!!.path)
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // The true flag grants permission for the added device, so the transport can open it
        // without a permission request.
        shadowOf(usb).addOrUpdateUsbDevice(
            UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "QinHeng", "USB Serial", "1.0",
                arrayOf(), null, false, false, false, false, false,
            ).build(IUsbSerialReader.Default()),
            true,
        )
        val engine = RtkSessionEngine(
            transport = UsbSerialRtkTransport(context),
            initialChannel = RtkChannelStatus(RtkChannelKind.USB_SERIAL, RtkChannelState.IDLE),
            scope = scope,
        )
        assertEquals(Outcome.Ok(Unit), engine.start())

        // Waits up to 10 seconds for the first state whose pose quality is FIXED; earlier states
        // are skipped.
        val state = withTimeout(10_000) { engine.state.first { it.pose?.quality == PositionQuality.FIXED } }
        assertTrue(state.running)
        assertEquals(RtkChannelStatus(RtkChannelKind.USB_SERIAL, RtkChannelState.CONNECTED), state.channel)
        assertEquals(SolutionQuality.FIXED, state.signal!!.quality)
        assertEquals(46f, state.signal!!.maxCn0!!, 0f)
        // The first fix (the SINGLE one) is the origin, and the later fixes lie within centimetres of it.
        assertEquals(30 + 15.1234567 / 60, state.origin!!.latDeg, 1e-9)
        val pose = state.pose!!
        assertTrue(abs(pose.eastM) < 0.1 && abs(pose.northM) < 0.1)
        // The link state is awaited separately, with the same 10-second limit.
        withTimeout(10_000) { engine.state.first { it.linkState == RtkLinkState.FIXED } }

        // After stop, the state reports not running and the channel returns to IDLE.
        engine.stop()
        assertEquals(false, engine.state.value.running)
        assertEquals(RtkChannelState.IDLE, engine.state.value.channel.state)
    }
}
