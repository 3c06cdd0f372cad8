/*
 * Exercises ModelingViewModel's polyline editing, validation, submit, connecting, branching and
 * RTK sampling against a real in-memory Room database. Each test builds the view model through
 * seededViewModel. That helper inserts one area, two wells and two collinear segments, opens s1 as
 * the draft, and waits until both segments are listed. The view model gets a fixed clock, a
 * counter-based id factory and a single-thread coroutine scope, so ids and timestamps are
 * predictable. Plain edits are asserted right after the call. Work that writes to Room is awaited
 * through await, which suspends on the state flow until a predicate holds or 10 s pass.
 */
package com.galvevan.feature.modeling

import android.app.Application
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomChangeLogRepository
import com.galvevan.core.data.RoomJunctionRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.RoomTransactionRunner
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.device.RtkChannelKind
import com.galvevan.core.device.RtkChannelState
import com.galvevan.core.device.RtkChannelStatus
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.rtk.impl.UsbSerialRtkTransport
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The modeling jobs through [ModelingViewModel] on a seeded in-memory Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelingViewModelTest {
    /**
     * Used both to build Room and to reach the USB system service in the RTK test.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, PipelineDatabase::class.java).build()
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * These repositories share the database with the view model, so tests read back exactly what
     * it wrote.
     */
    private val pipelines = RoomPipelineRepository(db)
    private val changes = RoomChangeLogRepository(db)
    private val junctions = RoomJunctionRepository(db)
    /**
     * Counter behind idFactory: within one test, ids come out as id1, id2, … in creation order.
     */
    private val ids = AtomicInteger()

    @After
    fun tearDown() {
        scope.cancel()
        dispatcher.close()
        db.close()
        // Clears the serial input property set by the RTK test, so it does not carry over to later
        // tests in the same JVM.
        System.clearProperty(UsbSerialProber.INPUT_PROPERTY)
    }

    /**
     * engine stays null unless a test needs RTK sampling.
     */
    private fun seededViewModel(engine: RtkSessionEngine? = null): ModelingViewModel = runBlocking {
        RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
        pipelines.insertNode(PipelineNode("n1", "a1", "J1", NodeKind.WELL, 0, 0, updatedAt = 1))
        pipelines.insertNode(PipelineNode("n2", "a1", "J2", NodeKind.WELL, 10_000, 0, updatedAt = 1))
        // S1 runs from (0, 0) to (10 m, 0), both values in millimetres.
        pipelines.insertSegment(segment("s1", "S1", listOf(0L, 0L), listOf(10_000L, 0L)))
        // S2 starts 3 m past the end of S1, inside the 5 m splice threshold.
        pipelines.insertSegment(segment("s2", "S2", listOf(13_000L, 0L), listOf(20_000L, 0L)))
        // initialSegmentId opens s1 as the editable draft straight away. The clock always returns
        // 1_000, so timestamps written by the view model are fixed.
        val vm = ModelingViewModel(
            areaRepository = RoomAreaRepository(db),
            pipelineRepository = pipelines,
            junctionRepository = junctions,
            changeLogRepository = changes,
            transactionRunner = RoomTransactionRunner(db),
            rtkSessionEngine = engine,
            initialSegmentId = "s1",
            clock = { 1_000L },
            idFactory = { "id${ids.incrementAndGet()}" },
            scope = scope,
        )
        // Waiting for both the draft and the full list keeps every test clear of the initial load.
        await(vm) { it.draft != null && it.segments.size == 2 }
        vm
    }

    /**
     * Every segment made here reuses n1 and n2 as its end nodes, whatever its coordinates. Rows
     * are given as vararg [x, y] pairs.
     */
    private fun segment(id: String, name: String, vararg rows: List<Long>) = PipelineSegment(
        id, "a1", name, Medium.WATER, "n1", "n2", rows.toList(), updatedAt = 1,
    )

    private fun await(vm: ModelingViewModel, check: (ModelingViewModel.UiState) -> Boolean) = runBlocking {
        // first(check) also tests the current value, so it returns at once when the state already
        // matches. withTimeout turns a hang into a failure after 10 s.
        withTimeout(10_000) { vm.state.first(check) }
    }

    @Test
    fun polylineEditsUndoAndRedo() {
        val vm = seededViewModel()
        // The point (5 m, 1 m) lies between the two endpoints, so it becomes vertex index 1.
        vm.insertVertexAtPlan(PlanPoint(5_000, 1_000, 0))
        assertEquals(PlanPoint(5_000, 1_000, 0), vm.state.value.draft!!.geometry[1])
        // Handle 1 is the vertex just inserted; the drag moves it to y = 2 m.
        vm.dragHandleToPlan(1, PlanPoint(5_000, 2_000, 0))
        // Manual entry takes text. END moves the last point to (10.5 m, 0).
        vm.applyManual(Endpoint.END, "10500", "0")
        assertEquals(
            listOf(PlanPoint(0, 0, 0), PlanPoint(5_000, 2_000, 0), PlanPoint(10_500, 0, 0)),
            vm.state.value.draft!!.geometry,
        )
        // A manual endpoint entry is flagged in state.
        assertTrue(vm.state.value.manualEndpointEdit)
        vm.selectHandle(1)
        // Deleting the middle vertex leaves only the two endpoints.
        vm.deleteSelectedVertex()
        assertEquals(2, vm.state.value.draft!!.pointCount)
        vm.undo()
        // Undo brings the vertex back at its dragged position, not at the position where it was
        // inserted.
        assertEquals(PlanPoint(5_000, 2_000, 0), vm.state.value.draft!!.geometry[1])
        vm.redo()
        assertEquals(2, vm.state.value.draft!!.pointCount)
        // An endpoint cannot be deleted, and the draft stays as it was.
        vm.selectHandle(0)
        vm.deleteSelectedVertex()
        assertEquals(2, vm.state.value.draft!!.pointCount)
        // The refusal is reported through the message.
        assertNotNull(vm.state.value.message)
    }

    @Test
    fun validationBlocksSubmitAndAcceptedSubmitWritesRevisionAndChangeRecord() = runBlocking {
        val vm = seededViewModel()
        // An unchanged draft is refused with a message, and nothing is written.
        vm.submit()
        assertEquals("几何未变化，无需提交", vm.state.value.message)
        // Stretching the 10 m segment to 30 m breaks the length-change limit.
        vm.applyManual(Endpoint.END, "30000", "0")
        // Validation only runs when asked for, and submitBlocked reflects its result.
        vm.runValidation()
        assertTrue(vm.state.value.submitBlocked)
        vm.submit()
        assertEquals("存在阻断项，无法提交", vm.state.value.message)
        // A blocked submit writes no change record.
        assertEquals(0, changes.changesOf("s1").size)

        // Undo reverts the 30 m stretch. The 0.5 m sideways vertex that follows is a change that
        // passes validation.
        vm.undo()
        vm.insertVertexAtPlan(PlanPoint(5_000, 500, 0))
        vm.runValidation()
        assertEquals("校验通过", vm.state.value.message)
        vm.submit()
        // The write is asynchronous, so the test waits for the success message.
        await(vm) { it.message == "已提交：几何已落库并写入变更记录" }
        val saved = pipelines.segmentById("s1")!!
        // The first accepted submit leaves the stored segment at revision 1.
        assertEquals(1, saved.revision)
        assertEquals(GeometrySource.CORRECTED, saved.geometrySource)
        // The stored rows now hold three values each, with the third 0, although the seeded rows
        // had two.
        assertEquals(listOf(listOf(0L, 0L, 0L), listOf(5_000L, 500L, 0L), listOf(10_000L, 0L, 0L)), saved.planPolyline)
        // Exactly one record, and its operation is the edit just made.
        val record = changes.changesOf("s1").single()
        assertEquals(GeometryOperation.INSERT_VERTEX, record.operation)
        assertEquals("LOCAL", record.syncState)
        // The view model's list of changes is refreshed after the write.
        assertEquals(1, vm.state.value.changes.size)
        assertEquals("已提交", vm.state.value.statusLabel)
    }

    @Test
    fun spliceConnectAndBranchWriteJunctionsAndRecords() = runBlocking {
        val vm = seededViewModel()
        // S1's end at 10 m and S2's start at 13 m are 3 m apart, so the connection goes through
        // without confirmation.
        vm.requestConnect(Endpoint.END, "s2", Endpoint.START)
        await(vm) { it.message == "已连线（语义相接 SPLICE，不改几何）" }
        val splice = junctions.listOfArea("a1").single()
        assertEquals(JunctionType.SPLICE, splice.type)
        // A chainage of 10 m is the full length of s1, where its end point lies.
        assertEquals(10.0, splice.chainageM, 1e-9)
        // A single ADD_JUNCTION record is logged against s1 for the connection.
        assertEquals(GeometryOperation.ADD_JUNCTION, changes.changesOf("s1").single().operation)

        // A target farther than 5 m waits for confirmation.
        vm.applyManual(Endpoint.END, "5000", "0")
        vm.requestConnect(Endpoint.END, "s2", Endpoint.START)
        // Above the threshold, the request waits in pendingConnect with the measured distance
        // instead of writing.
        val pending = await(vm) { it.pendingConnect != null }.pendingConnect!!
        assertEquals(8.0, pending.distanceM, 1e-9)
        vm.cancelConnect()
        // Undo puts the end point back at 10 m before branching.
        vm.undo()

        vm.selectHandle(1)
        // The branch starts at the selected handle, and its host is the draft's segment.
        vm.startBranchFromSelection()
        val branch = vm.state.value.branch!!
        assertEquals("s1", branch.hostSegmentId)
        // Adds a manual point at (10 m, 6 m), in the same x, y order as applyManual.
        vm.extendBranchManual("10000", "6000")
        vm.submitBranch()
        // submitBranch writes asynchronously. The test waits until the branch is cleared and a
        // third segment is listed.
        await(vm) { it.branch == null && it.segments.size == 3 }
        val created = pipelines.segmentById(branch.draft.segmentId)!!
        assertEquals(branch.name, created.name)
        assertEquals(3, created.planPolyline.size)
        // The new junction is found by its branch segment id. It must point back to s1 with the
        // type chosen on the branch.
        val hosted = junctions.listOfArea("a1").first { it.branchSegmentId == created.id }
        assertEquals("s1", hosted.hostSegmentId)
        assertEquals(branch.junctionType, hosted.type)
        // The new segment's log holds exactly one CREATE_SEGMENT record.
        assertEquals(GeometryOperation.CREATE_SEGMENT, changes.changesOf(created.id).single().operation)
    }

    @Test
    fun endpointSampledFromTheRtkPositionIsPlaced() = runBlocking {
        // Points the prober's input property at a bundled NMEA resource; tearDown clears it again.
        System.setProperty(UsbSerialProber.INPUT_PROPERTY, javaClass.getResource("/rtk/fixed.nmea")!!.path)
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Registers the device with Robolectric's UsbManager shadow, with permission granted
        // through the true argument.
        shadowOf(usb).addOrUpdateUsbDevice(
            UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, "QinHeng", "USB Serial", "1.0",
                arrayOf(), null, false, false, false, false, false,
            ).build(IUsbSerialReader.Default()),
            true,
        )
        // The engine starts IDLE on the USB serial channel and runs its coroutines on the test's
        // scope.
        val engine = RtkSessionEngine(
            transport = UsbSerialRtkTransport(context),
            initialChannel = RtkChannelStatus(RtkChannelKind.USB_SERIAL, RtkChannelState.IDLE),
            scope = scope,
        )
        val vm = seededViewModel(engine)
        vm.startSession()
        // Waits on the engine itself until a FIXED pose arrives, so sampling starts from a fixed
        // solution.
        withTimeout(10_000) { engine.state.first { it.pose?.quality == PositionQuality.FIXED } }

        vm.startSampling(Endpoint.START)
        // The sample appears in state asynchronously.
        val sample = await(vm) { it.sampled != null }.sampled!!
        assertEquals(FixTier.FIXED, sample.tier)
        assertTrue(sample.gate.canPlace)
        vm.placeSample()
        // Placing the sample writes its point as the draft's start and records the tier name on
        // the draft.
        assertEquals(sample.point, vm.state.value.draft!!.startPoint())
        assertEquals("FIXED", vm.state.value.draft!!.rtkTier)
        vm.stopSession()
    }
}
