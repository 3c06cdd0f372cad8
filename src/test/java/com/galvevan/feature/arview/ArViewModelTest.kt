/*
 * Runs ArViewModel over a fake AR runtime, an in-memory Room database, and an RTK engine fed
 * through a fake transport. The engine, the trajectory recorder and the view model's app scope all
 * share one IO-dispatched scope. arViewModel seeds area a1 with one straight segment and returns
 * only after the view model has loaded. The patrol test feeds RTK fixes while patrolling, stops,
 * then exports the trajectory as JSON into reports. The marker test tracks marker M1, applies
 * marker alignment, checks the persisted anchor and the drawn tube, then marks a defect from the
 * camera pose.
 */
package com.galvevan.feature.arview

import android.app.Activity
import android.app.Application
import android.content.Context
import android.opengl.GLSurfaceView
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.ar.api.AnchorHandle
import com.galvevan.core.ar.api.AnchorKind
import com.galvevan.core.ar.api.AnchorRecord
import com.galvevan.core.ar.api.ArCoreAvailability
import com.galvevan.core.ar.api.ArCoreInstallResult
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.ArSessionConfig
import com.galvevan.core.ar.api.ArSessionState
import com.galvevan.core.ar.api.DepthFrame
import com.galvevan.core.ar.api.DepthMode
import com.galvevan.core.ar.api.DepthSample
import com.galvevan.core.ar.api.DistanceEvent
import com.galvevan.core.ar.api.EnvHdrLighting
import com.galvevan.core.ar.api.HitResult
import com.galvevan.core.ar.api.ImgdbRef
import com.galvevan.core.ar.api.MarkerDetectionEvent
import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayLabel
import com.galvevan.core.ar.api.PlacementEvent
import com.galvevan.core.ar.api.ProjectedLabel
import com.galvevan.core.ar.api.TrackedImage
import com.galvevan.core.ar.api.TrackingFailureReason
import com.galvevan.core.ar.api.TrackingState
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.data.FileAlignmentRepository
import com.galvevan.core.data.FileAttachmentRepository
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.TrajectoryRecorder
import com.galvevan.core.domain.alignment.SolveSingleMarkerAlignmentUseCase
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.MarkerDescriptor
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.usecase.AddDefectUseCase
import com.galvevan.core.domain.usecase.ExportTrajectoryUseCase
import com.galvevan.core.domain.usecase.RecordInspectionPointUseCase
import com.galvevan.core.domain.usecase.RecordInspectionWithDefectUseCase
import com.galvevan.testing.FakeRtkTransport
import com.galvevan.testing.awaitMain
import com.galvevan.testing.feed
import java.io.File
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The AR patrol's jobs through [ArViewModel], over a fake [ArRuntime] and a real RTK session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArViewModelTest {
    /** ARCore stand-in for the test: flows the test drives, and records of what the view model asked for. */
    private class FakeArRuntime : ArRuntime {
        /**
         * This is the only marker the fake knows. findByName returns it only for "M1", and
         * findByArea returns it for any area. Its plan position of x 10 000 mm, y 0 is what the
         * marker test's distance and plan-point checks are built on.
         */
        val marker = MarkerDescriptor("m1", "a1", "M1", 600, 600, planXmm = 10_000, planYmm = 0)
        /**
         * Every record passed to persist is appended here, and loadForArea reads back from it. The
         * test uses it to see which anchor the view model saved and with which alignment id.
         */
        val persisted = mutableListOf<AnchorRecord>()
        /**
         * Holds the items from the last setOverlay call; labels are dropped and clearOverlay
         * empties it.
         */
        var overlay: List<OverlayItem> = emptyList()
        override val state = MutableStateFlow(ArSessionState.CREATED)
        /**
         * Tracking holds from the start and no failure reason is ever set, so only the detected
         * images and the pose change during a test.
         */
        override val trackingState = MutableStateFlow(TrackingState.TRACKING)
        override val failureReason = MutableStateFlow<TrackingFailureReason?>(null)
        /**
         * currentPose returns this same value, so a test that sets it moves the camera for both
         * the flow and the direct call.
         */
        override val lastGoodPose = MutableStateFlow<Pose?>(null)
        override val anchors = MutableStateFlow<List<AnchorHandle>>(emptyList())
        override val detectedImages = MutableStateFlow<List<TrackedImage>>(emptyList())
        override val detectionEvents = MutableSharedFlow<MarkerDetectionEvent>()
        override val activeDatabase = MutableStateFlow<ImgdbRef?>(null)
        override val occlusionEnabled = MutableStateFlow(false)
        override val mode = MutableStateFlow(DepthMode.DISABLED)
        override val supported = false
        override val distanceEvents = MutableSharedFlow<DistanceEvent>()
        override val environmentalHdr = MutableStateFlow<EnvHdrLighting?>(null)
        override val mainLightDirection = MutableStateFlow<Vec3?>(null)
        override val mainLightIntensity = MutableStateFlow<Float?>(null)
        override val pixelIntensity = MutableStateFlow<Float?>(null)
        override val projectedLabels = MutableStateFlow<List<ProjectedLabel>>(emptyList())
        override val placementEvents = MutableSharedFlow<PlacementEvent>()
        /**
         * Every lifecycle call succeeds and does nothing.
         */
        override suspend fun create(config: ArSessionConfig): Outcome<Unit> = Outcome.Ok(Unit)
        override suspend fun resume(): Outcome<Unit> = Outcome.Ok(Unit)
        override fun pause() {}
        override suspend fun destroy() {}
        override suspend fun setDepthMode(mode: DepthMode) { this.mode.value = mode }
        override fun currentPose(): Pose? = lastGoodPose.value
        override fun projectionMatrix(near: Float, far: Float): FloatArray? = null
        override fun viewMatrix(): FloatArray? = null
        override fun projectWorldToScreen(point: Vec3): Vec2? = null
        /**
         * Anchors always succeed, with the fixed handle name "h" and the requested kind and pose.
         */
        override fun createAnchor(pose: Pose, kind: AnchorKind): Outcome<AnchorHandle> = Outcome.Ok(AnchorHandle("h", kind, pose))
        override fun pendingRecords(): List<AnchorRecord> = emptyList()
        override suspend fun loadForArea(areaId: String): List<AnchorRecord> = persisted.filter { it.areaId == areaId }
        override suspend fun persist(record: AnchorRecord): Outcome<Unit> = Outcome.Ok(Unit).also { persisted += record }
        override fun detach(handle: AnchorHandle) {}
        override fun setActiveDatabase(ref: ImgdbRef): Outcome<Unit> = Outcome.Ok(Unit).also { activeDatabase.value = ref }
        override fun findByName(name: String): MarkerDescriptor? = marker.takeIf { it.name == name }
        override suspend fun findByArea(areaId: String): List<MarkerDescriptor> = listOf(marker)
        override suspend fun register(descriptor: MarkerDescriptor): Outcome<Unit> = Outcome.Ok(Unit)
        /**
         * Gives any area an image database with one marker whose path is built from the area id.
         */
        override fun imgdbFor(areaId: String): ImgdbRef? = ImgdbRef(areaId, "markers/$areaId.imgdb", markerCount = 1)
        override fun depthAt(screen: Vec2): DepthSample? = null
        override fun acquireDepthFrame(): DepthFrame? = null
        override fun setOcclusionEnabled(enabled: Boolean) {}
        override fun requestDistance(screen: Vec2) {}
        override fun hitTest(screen: Vec2): List<HitResult> = emptyList()
        override fun hitTestDepth(screen: Vec2): HitResult? = null
        override fun setOverlay(items: List<OverlayItem>, labels: List<OverlayLabel>) { overlay = items }
        override fun clearOverlay() { overlay = emptyList() }
        override fun requestPlacement(screen: Vec2) {}
        /**
         * Availability and install always report success.
         */
        override suspend fun availability() = ArCoreAvailability.SUPPORTED
        override suspend fun requestInstall(activity: Activity) = ArCoreInstallResult.INSTALLED
        /**
         * The renderer draws nothing; the tests never show a surface.
         */
        override fun createGlRenderer(displayRotationProvider: () -> Int) = object : GLSurfaceView.Renderer {
            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {}
            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}
            override fun onDrawFrame(gl: GL10?) {}
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries stops Room from rejecting queries made from the Robolectric main
     * thread, such as the runBlocking calls in these tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, PipelineDatabase::class.java).allowMainThreadQueries().build()
    /**
     * A SupervisorJob keeps one failed child from cancelling the others on this scope. The engine,
     * the recorder and the view model all run here, and tearDown cancels them together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val transport = FakeRtkTransport()
    private val engine = RtkSessionEngine(transport = transport, scope = scope)
    /**
     * The recorder takes its input from the engine's state flow, which is how fixes fed through
     * the transport become trajectory points.
     */
    private val recorder = TrajectoryRecorder(engine.state, scope = scope)
    private val runtime = FakeArRuntime()
    private val inspections = RoomInspectionRepository(db)
    private val alignments = FileAlignmentRepository(context)
    /**
     * The export test checks that the trajectory file is written directly into this directory.
     */
    private val reports = File(context.filesDir, "reports")

    @After
    fun tearDown() {
        // Cancelling the scope before closing the database stops engine, recorder and view-model
        // jobs from reaching a closed database.
        scope.cancel()
        db.close()
    }

    /**
     * Each call seeds the same area and segment and then builds a fresh view model. The segment
     * runs from plan x 0 to 20 000 at y 0, so it passes through the marker's plan point at x 10
     * 000.
     */
    private fun arViewModel(): ArViewModel {
        runBlocking {
            // Seeding happens before construction so the view model's first load already finds the
            // area named "North".
            RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
            RoomPipelineRepository(db).insertSegment(
                PipelineSegment("s1", "a1", "A-1", Medium.GAS, planPolyline = listOf(listOf(0L, 0L), listOf(20_000L, 0L)), updatedAt = 1),
            )
        }
        val vm = ArViewModel(
            arRuntime = runtime,
            areaRepository = RoomAreaRepository(db),
            pipelineRepository = RoomPipelineRepository(db),
            inspectionRepository = inspections,
            attachmentRepository = FileAttachmentRepository(context),
            alignmentRepository = alignments,
            solveMarkerAlignmentUseCase = SolveSingleMarkerAlignmentUseCase(),
            recordInspectionWithDefectUseCase = RecordInspectionWithDefectUseCase(
                RecordInspectionPointUseCase(inspections), AddDefectUseCase(inspections),
            ),
            exportTrajectoryUseCase = ExportTrajectoryUseCase(reports),
            trajectoryRecorder = recorder,
            rtkSessionEngine = engine,
            ledgerRepository = RoomLedgerRepository(db),
            appScope = scope,
        )
        // Returns only once the UI shows the seeded area name and the READY stage, so each test
        // starts from a loaded view model.
        awaitMain { vm.ui.value.areaName == "North" && vm.ui.value.stage == ArViewModel.Stage.READY }
        return vm
    }

    @Test
    fun patrolRecordsRtkPosesAndExportsThemToReports() {
        val vm = arViewModel()
        // The patrol starts before any fix arrives. The first fix at 0, 0 is fed before waiting
        // for the recorder to report running.
        vm.startPatrol()
        transport.feed(engine, 0.0, 0.0)
        awaitMain { recorder.state.value.running }
        // Three more fixes follow, with first coordinates 2, 4 and 6.
        for (i in 1..3) transport.feed(engine, 2.0 * i, 0.0)
        awaitMain { vm.ui.value.trajectoryPointCount >= 3 }
        vm.stopPatrol()
        assertEquals(false, vm.ui.value.patrolling)

        vm.exportTrajectory()
        // The export runs asynchronously, so the test waits for its result before reading the
        // file.
        awaitMain { vm.ui.value.trajectoryExport != null }
        val result = vm.ui.value.trajectoryExport!!
        assertEquals(reports, result.file.parentFile)
        // The "points" array of the exported JSON must list the same eastM values as the
        // recorder's trajectory, in the same order.
        val points = Json.parseToJsonElement(result.file.readText()).jsonObject["points"]!!.jsonArray
        assertEquals(
            recorder.trajectory().points.map { it.eastM },
            points.map { it.jsonObject["eastM"]!!.jsonPrimitive.double },
        )
        assertEquals(vm.ui.value.trajectoryPointCount, points.size)
    }

    @Test
    fun aMarkerAlignsThePlanAndADefectIsMarkedAtThePoint() {
        val vm = arViewModel()
        // With no marker tracked yet, applying alignment only sets the message asking the user to
        // aim at a registered marker.
        vm.applyMarkerAlignment()
        assertEquals("未跟踪到已登记标记，请对准标记", vm.ui.value.opMessage)

        // Marker M1 (plan 10 m, 0) lies flat 2 m ahead of the camera, image up along world -Z.
        val markerPose = Pose(Vec3(0f, -1.5f, -2f))
        // The image is reported as tracking with a size of 0.6 by 0.6 under the name "M1", which
        // findByName resolves to the registered marker.
        runtime.detectedImages.value = listOf(TrackedImage("M1", markerPose, TrackingState.TRACKING, 0.6f, 0.6f))
        awaitMain { vm.ui.value.detectedMarker == "M1" }
        vm.applyMarkerAlignment()
        // The alignment source is set by the time applyMarkerAlignment returns, but the anchor is
        // persisted later, so the test waits for it.
        assertEquals(ArViewModel.AlignmentSource.MARKER, vm.ui.value.alignmentSource)
        awaitMain { runtime.persisted.isNotEmpty() }
        val saved = runBlocking { alignments.latestFor("a1") }!!
        // The persisted anchor must point to the alignment just saved for a1 and name the marker
        // it came from.
        assertEquals(saved.id, runtime.persisted.single().alignmentId)
        assertEquals("M1", runtime.persisted.single().markerName)
        // The segment's plan start (0, 0) lies 10 m from the marker in the world.
        val tube = runtime.overlay.single { it.id == "s1" }
        assertEquals(10f, tube.points.first().distanceTo(Vec3(0f, -1.5f, -2f)), 0.01f)

        // Standing on the marker, a leak is marked at its plan point.
        runtime.lastGoodPose.value = Pose(Vec3(0f, 0f, -2f))
        // Waiting until the view model holds the new pose ensures that markDefect uses it.
        awaitMain { vm.lastCameraPose != null }
        vm.markDefect(DefectCategory.LEAK, Severity.HIGH, "渗水")
        // The point and its defect are written asynchronously; the marker count reaching 1 shows
        // that both are done.
        awaitMain { vm.ui.value.inspectionMarkerCount == 1 }
        val point = runBlocking { inspections.allPoints() }.single()
        // A tolerance of 2 mm on each plan axis allows for float error in the pose-to-plan
        // conversion.
        assertEquals(10_000.0, point.planXmm!!.toDouble(), 2.0)
        assertEquals(0.0, point.planYmm!!.toDouble(), 2.0)
        val defect = runBlocking { inspections.defectsOf(point.id) }.single()
        assertEquals(DefectCategory.LEAK, defect.category)
        assertEquals("渗水", defect.description)
    }
}
