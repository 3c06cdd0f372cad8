/*
 * Runs UsbSerialRtkTransport under Robolectric. attach registers a device with the shadow
 * UsbManager and sets whether permission is granted. The first test expects DeviceUnavailable with
 * no device, PermissionDenied once the 200 ms permission wait ends without a grant, and
 * DeviceUnavailable again when the chosen name matches no attached device. The second test sets
 * UsbSerialProber.INPUT_PROPERTY to the path of the rtk/fixed.nmea resource. It then expects
 * DefaultRtkSource on the named device to reach a FIXED solution and the transport to be CLOSED
 * after stop.
 */
package com.galvevan.core.rtk.impl

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.common.Outcome
import com.galvevan.core.rtk.api.RtkConfig
import com.galvevan.core.rtk.api.RtkLinkState
import com.galvevan.core.rtk.api.SolutionQuality
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.api.TransportState
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbSerialRtkTransportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Vendor 0x1a86 and product 0x7523 are what deviceName "1a86:7523" at 582 selects, as
     * lowercase hex vendor:product.
     */
    private fun attach(granted: Boolean) = shadowOf(usb).addOrUpdateUsbDevice(
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "QinHeng", "USB Serial", "1.0",
            arrayOf(), null, false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default()),
        granted,
    )

    @After
    fun tearDown() {
        // System properties live for the whole JVM, so the input path is cleared to keep it from
        // reaching other tests.
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    @Test
    fun openFailsWithoutADeviceAndTimesOutWithoutAGrant() = runBlocking {
        // A 200 ms permission timeout keeps the ungranted case short.
        val transport = UsbSerialRtkTransport(context, permissionTimeoutMs = 200)
        assertEquals("DeviceUnavailable", (transport.open(TransportConfig()) as Outcome.Failure).reason.code)
        attach(granted = false)
        assertEquals("PermissionDenied", (transport.open(TransportConfig()) as Outcome.Failure).reason.code)
        assertEquals(TransportState.ERROR, transport.state.value)
        // "0403:6001" matches no attached device, so even with one present the open must fail.
        assertEquals(
            "DeviceUnavailable",
            (transport.open(TransportConfig(deviceName = "0403:6001")) as Outcome.Failure).reason.code,
        )
    }

    @Test
    fun sourceOnTheSelectedDeviceReadsTheLogUpToAFixedSolution() = runBlocking {
        System.setProperty(UsbSerialProber.INPUT_PROPERTY, javaClass.getResource("/rtk/fixed.nmea")!!.path)
        attach(granted = true)
        val transport = UsbSerialRtkTransport(context)
        val source = DefaultRtkSource(transport)
        assertEquals(Outcome.Ok(Unit), source.start(RtkConfig(TransportConfig(deviceName = "1a86:7523"))))
        assertEquals(TransportState.OPEN, transport.state.value)
        withTimeout(5_000) { source.fix.first { it?.quality == SolutionQuality.FIXED } }
        assertEquals(RtkLinkState.FIXED, source.linkState.value)
        // The strongest CN0 seen in the log is 46.
        assertEquals(46f, source.satellites.value!!.maxCn0!!, 0f)
        source.stop()
        // Stopping the source also closes its transport.
        assertEquals(TransportState.CLOSED, transport.state.value)
    }
}
