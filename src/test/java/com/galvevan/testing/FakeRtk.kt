package com.galvevan.testing

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.galvevan.core.common.Outcome
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.rtk.api.RtkLine
import com.galvevan.core.rtk.api.RtkTransport
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.api.TransportEvent
import com.galvevan.core.rtk.api.TransportKind
import com.galvevan.core.rtk.api.TransportState
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/**
 * A receiver that sends the GGA lines a test emits; [send] places a fix [eastM]/[northM] metres from 30°N 120°E,
 * once both of an engine's line collectors (its source's and its own) have subscribed.
 */
class FakeRtkTransport : RtkTransport {
    override val kind = TransportKind.USB_SERIAL
    override val state = MutableStateFlow(TransportState.OPEN)
    override val events = emptyFlow<TransportEvent>()
    override val lines = MutableSharedFlow<RtkLine>()
    override suspend fun open(config: TransportConfig): Outcome<Unit> = Outcome.Ok(Unit)
    override suspend fun write(bytes: ByteArray): Outcome<Unit> = Outcome.Ok(Unit)
    override suspend fun close() {}
    private var second = 0

    /** GGA quality: 4 FIXED, 5 FLOAT, 1 SINGLE. */
    fun send(eastM: Double, northM: Double, quality: Int = 4) = runBlocking {
        withTimeout(5_000) { lines.subscriptionCount.first { it >= 2 } }
        val a = 6378137.0; val e2 = 6.69437999014e-3; val lat = PI / 6
        val w = 1 - e2 * sin(lat) * sin(lat)
        val latDeg = 30.0 + northM / (a * (1 - e2) / (w * sqrt(w)) * PI / 180)
        val lonDeg = 120.0 + eastM / (a / sqrt(w) * cos(lat) * PI / 180)
        val s = second++
        val body = "GNGGA,08%02d%02d.00,%s,N,%s,E,%d,20,0.7,10.000,M,7.0,M,1.0,0000".format(
            s / 60, s % 60, nmea(latDeg, 2), nmea(lonDeg, 3), quality,
        )
        lines.emit(RtkLine("$" + body + "*%02X".format(body.fold(0) { x, c -> x xor c.code }), s * 1_000L))
    }

    private fun nmea(deg: Double, width: Int): String {
        val d = abs(deg).toInt()
        return "%0${width}d%011.8f".format(d, (abs(deg) - d) * 60)
    }
}

/** Sends one fix and waits until [engine] has published it and the main looper has run its collectors. */
fun FakeRtkTransport.feed(engine: RtkSessionEngine, eastM: Double, northM: Double, quality: Int = 4) {
    runBlocking { withTimeout(5_000) { engine.state.first { it.running } } }
    val before = engine.state.value.pose
    send(eastM, northM, quality)
    awaitMain { engine.state.value.pose !== before }
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper (viewModelScope) until [check] holds. */
fun awaitMain(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * The USB-serial stand-in's receiver: makes [context]'s device host-capable, attaches device 1a86:7523
 * to its UsbManager and has its port read the NMEA log rtk/fixed.nmea, whose path is returned.
 */
fun attachUsbReceiver(context: Context): String {
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    val nmea = FakeRtkTransport::class.java.getResource("/rtk/fixed.nmea")!!.path
    System.setProperty(UsbSerialProber.INPUT_PROPERTY, nmea)
    shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(
        UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "QinHeng", "USB Serial", "1.0",
            arrayOf(), null, false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default()),
        true,
    )
    return nmea
}
