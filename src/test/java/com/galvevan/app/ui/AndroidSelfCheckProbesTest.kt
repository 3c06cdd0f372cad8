/*
 * Checks the self-check probes' verdicts as the environment changes, under Robolectric with a
 * plain Application. The probes read the app context and a state flow the test writes to set the
 * RTK session state. verdicts runs collect on the IO dispatcher while the main looper keeps
 * turning, then maps each item id to its status. The first test changes the permission, sensors,
 * store files and RTK state between runs. The second builds the view model with a fixed clock and
 * reads the report it publishes.
 */
package com.galvevan.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.device.SessionState
import com.galvevan.core.rtk.api.RtkLinkState
import java.io.File
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidSelfCheckProbesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val rtk = MutableStateFlow(SessionState())
    /**
     * Writing rtk.value is how each run sees a different RTK session state.
     */
    private val probes = AndroidSelfCheckProbes(app, null, rtk)

    // ARCore's check runs on the main looper: collect elsewhere and keep the looper turning.
    private fun idleUntil(done: () -> Boolean) {
        // Idles in 100 ms steps and has no deadline, so a probe that never completes hangs the
        // test.
        while (!done()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun verdicts(): Map<String, CheckStatus> {
        // collect runs off the main thread so that the main looper can be idled here while it
        // works.
        val items = CoroutineScope(Dispatchers.IO).async { probes.collect() }
        idleUntil { items.isCompleted }
        // associate builds an insertion-ordered map, and the key-order check below relies on that
        // order.
        return runBlocking { items.await() }.associate { it.id to it.status }
    }

    @Test
    fun verdictsFollowPermissionSensorsMigrationAndRtkState() {
        val first = verdicts()
        // All eight ids must appear, in exactly this order.
        assertEquals(
            listOf("device", "arcore", "camera", "sensors", "storage", "migration", "rtk", "assets"),
            first.keys.toList(),
        )
        // Baseline: no camera permission gives WARN, no sensors gives FAIL, no store gives a
        // migration PASS, and a session that isn't running gives UNKNOWN.
        assertEquals(CheckStatus.WARN, first["camera"])
        assertEquals(CheckStatus.FAIL, first["sensors"])
        assertEquals(CheckStatus.PASS, first["migration"])
        assertEquals(CheckStatus.UNKNOWN, first["rtk"])
        assertEquals(CheckStatus.PASS, first["assets"])

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // An areas.json under store with no migration marker turns migration from PASS to FAIL.
        File(app.filesDir, "store").apply { mkdirs() }.resolve("areas.json").writeText("[]")
        // A running session whose link is LOST turns the RTK verdict to FAIL.
        rtk.value = SessionState(running = true, linkState = RtkLinkState.LOST)
        val second = verdicts()
        assertEquals(CheckStatus.PASS, second["camera"])
        assertEquals(CheckStatus.WARN, second["sensors"])
        assertEquals(CheckStatus.FAIL, second["migration"])
        assertEquals(CheckStatus.FAIL, second["rtk"])

        // The marker file turns migration back to PASS even though areas.json is still there.
        File(app.filesDir, "room-migration-v1.done").writeText("")
        rtk.value = SessionState(running = true, linkState = RtkLinkState.FIXED)
        val third = verdicts()
        assertEquals(CheckStatus.PASS, third["migration"])
        assertEquals(CheckStatus.PASS, third["rtk"])
    }

    @Test
    fun aCheckRunBuildsAReportWhoseOverallIsTheWorstItem() {
        // The fixed clock lets generatedAtMs be checked exactly, as 42.
        val vm = SelfCheckViewModel(probes, now = { 42L })
        // The view model starts a run by itself, so the test only idles until the report is set.
        idleUntil { vm.state.value.report != null }
        val report = vm.state.value.report!!
        // Sensors still FAIL in this fresh environment, as the first run showed, so the worst item
        // makes the overall FAIL.
        assertEquals(CheckStatus.FAIL, report.overall)
        assertEquals(42L, report.generatedAtMs)
        assertEquals(8, report.items.size)
        assertEquals(false, vm.state.value.running)
    }
}
