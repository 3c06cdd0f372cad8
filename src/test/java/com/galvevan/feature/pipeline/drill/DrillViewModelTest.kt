/*
 * Checks DrillViewModel's start rule, its chainage and lateral-offset tracking, pause and end
 * handling, and the use of each line's own start. Fixes enter through FakeRtkTransport and the
 * shared feed helper into a real RtkSessionEngine. The engine's drift pipeline is built with a
 * pass-through filter and a disabled static hold, so the view model gets the fed east and north
 * values unchanged. drill seeds line A from two segments, plus any extra segments given, builds
 * the view model on that engine and waits for loading to end. Assertions read ui right after each
 * feed. Coordinates are seeded in millimetres and fed in metres.
 */
package com.galvevan.feature.pipeline.drill

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.drift.DriftPipeline
import com.galvevan.core.domain.drift.PositionEstimate
import com.galvevan.core.domain.drift.PositionFilter
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.drift.PositionSample
import com.galvevan.core.domain.drift.StaticHoldConfig
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.testing.FakeRtkTransport
import com.galvevan.testing.awaitMain
import com.galvevan.testing.feed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The drill's rules through [DrillViewModel], fed RTK fixes through a real [RtkSessionEngine]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DrillViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lets Room run queries on the calling thread, including the Robolectric main thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, PipelineDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The engine's coroutines run on IO; tearDown cancels the scope before closing the database.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val transport = FakeRtkTransport()

    /** Raw fixes straight through (no smoothing, no static hold), so positions are exact. */
    private val rawPositions = object : PositionFilter {
        // Copies east, north and up as they come; a null sample gives 0, 0, 0, and the remaining
        // three values are always zero.
        override fun process(timestampMs: Long, sample: PositionSample?) = PositionEstimate(
            timestampMs, sample?.eastM ?: 0.0, sample?.northM ?: 0.0, sample?.upM ?: 0.0, 0.0, 0.0, 0.0,
        )
        override fun reset() {}
    }
    /**
     * The negative enter speed is what keeps the static hold out of play in these tests.
     */
    private val engine = RtkSessionEngine(
        transport = transport,
        driftPipeline = DriftPipeline(rawPositions, holdConfig = StaticHoldConfig(enterSpeedMps = -1.0)),
        scope = scope,
    )

    @After
    fun tearDown() {
        scope.cancel()
        db.close()
    }

    private fun drill(vararg more: PipelineSegment): DrillViewModel {
        runBlocking {
            RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
            // Line A: 0,0 → 40,0 → 40,30 (m), two segments.
            val pipes = RoomPipelineRepository(db)
            // Segments named A-1 and A-2 are grouped into one line, keyed A. s2 starts where s1
            // ends, giving legs of 40 m east and 30 m north.
            pipes.insertSegment(PipelineSegment("s1", "a1", "A-1", Medium.WATER, planPolyline = listOf(listOf(0L, 0L), listOf(40_000L, 0L)), updatedAt = 1))
            pipes.insertSegment(PipelineSegment("s2", "a1", "A-2", Medium.WATER, planPolyline = listOf(listOf(40_000L, 0L), listOf(40_000L, 30_000L)), updatedAt = 1))
            more.forEach { pipes.insertSegment(it) }
        }
        // The view model shares the engine that feed pushes fixes into.
        val vm = DrillViewModel(RoomAreaRepository(db), RoomPipelineRepository(db), engine)
        awaitMain { !vm.ui.value.loading }
        return vm
    }

    private fun DrillViewModel.feed(east: Double, north: Double, quality: Int = 4) {
        // Quality 4 is the default. The tests show 4 reported as a fixed solution, 5 accepted for
        // start, and 1 refused.
        transport.feed(engine, east, north, quality)
    }

    @Test
    fun startNeedsAFixedOrFloatFixThenChainageAndOffsetFollowTheLine() {
        val vm = drill()
        assertEquals(listOf("A"), vm.ui.value.lines.map { it.key })
        // 40 m + 30 m = 70 m.
        assertEquals(70.0, vm.ui.value.lines.single().totalM, 1e-6)
        vm.selectLine("A")
        // Quality 1 is neither fixed nor float, so start is refused and the phase stays READY.
        vm.feed(100.0, 100.0, quality = 1)
        vm.startDrill()
        assertEquals(DrillViewModel.Phase.READY, vm.ui.value.phase)
        assertEquals("当前无固定解/浮动解，无法开始演练", vm.ui.value.message)

        // The start fix at (100, 100) is where the walk begins. Later fixes are measured from it,
        // so (110, 102) gives 10 m along the line and 2 m off it.
        vm.feed(100.0, 100.0, quality = 5)
        vm.startDrill()
        assertEquals(DrillViewModel.Phase.RUNNING, vm.ui.value.phase)
        // 10 m along the first leg, 2 m to its left.
        vm.feed(110.0, 102.0)
        assertEquals(10.0, vm.ui.value.progressM, 0.05)
        // abs because the test leaves the sign of the offset open.
        assertEquals(2.0, kotlin.math.abs(vm.ui.value.lateralM), 0.05)
        assertEquals("固定解", vm.ui.value.signalText)
        // Around the corner: 40 m + 5 m up the second leg.
        vm.feed(130.0, 100.0)
        vm.feed(140.0, 105.0)
        assertEquals(45.0, vm.ui.value.progressM, 0.05)
        // Projecting virtualPoint onto the line gives back the reported progress, so the point
        // sits on the line at that chainage.
        assertEquals(45.0, vm.ui.value.lines.single().line.project(vm.ui.value.virtualPoint!!).chainageM, 0.05)
        assertEquals(4, vm.ui.value.track.size)
    }

    @Test
    fun pausedSamplesAreSkippedAndEndingFinishes() {
        val vm = drill()
        vm.selectLine("A")
        vm.feed(0.0, 0.0)
        vm.startDrill()
        vm.feed(10.0, 0.0)
        vm.pause()
        // This fix arrives while paused, so progress stays at 10 m.
        vm.feed(20.0, 0.0)
        assertEquals(10.0, vm.ui.value.progressM, 0.05)
        vm.resume()
        // After resume, the same fix counts.
        vm.feed(20.0, 0.0)
        assertEquals(20.0, vm.ui.value.progressM, 0.05)
        vm.endDrill()
        assertEquals(DrillViewModel.Phase.FINISHED, vm.ui.value.phase)
        // After the drill ends, further fixes leave progress where it was.
        vm.feed(30.0, 0.0)
        assertEquals(20.0, vm.ui.value.progressM, 0.05)
    }

    @Test
    fun aLineAwayFromTheOriginIsWalkedFromItsOwnStart() {
        // Line B runs east from (0, 50 m); the origin is A's first point.
        val vm = drill(PipelineSegment("s3", "a1", "B-1", Medium.WATER, planPolyline = listOf(listOf(0L, 50_000L), listOf(30_000L, 50_000L)), updatedAt = 1))
        vm.selectLine("B")
        vm.feed(100.0, 100.0)
        vm.startDrill()
        vm.feed(110.0, 100.0)
        assertEquals(10.0, vm.ui.value.progressM, 0.05)
        assertEquals(0.0, vm.ui.value.lateralM, 0.05)
    }
}
