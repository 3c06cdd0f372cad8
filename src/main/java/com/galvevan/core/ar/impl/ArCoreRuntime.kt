/*
 * Wraps an ARCore session behind ArRuntime and publishes everything it learns through StateFlow
 * and SharedFlow fields. Lifecycle calls (create, resume, pause, destroy) move the state flow and
 * build the session's configuration, including an augmented-image database decoded from marker
 * assets. The renderer calls onSurfaceChanged and then beginFrame, onFrameUpdated and endFrame on
 * the GL thread for each frame. Per frame, those callbacks publish tracking, light, marker and
 * projected-label state, and they drain requests that other threads queued: anchor creations,
 * placement taps and distance queries. Frame-bound queries such as hitTest, depthAt and
 * currentPose read activeFrame, so they only answer between beginFrame and endFrame.
 */
package com.galvevan.core.ar.impl

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import androidx.core.content.ContextCompat
import com.google.ar.core.Anchor
import com.google.ar.core.AugmentedImage
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.LightEstimate
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import com.galvevan.core.ar.api.AnchorHandle
import com.galvevan.core.ar.api.AnchorKind
import com.galvevan.core.ar.api.AnchorRecord
import com.galvevan.core.ar.api.ArCoreAvailability
import com.galvevan.core.ar.api.ArCoreInstallResult
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.ArSessionConfig
import com.galvevan.core.ar.api.ArSessionState
import com.galvevan.core.ar.api.DepthFormat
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
import com.galvevan.core.ar.api.TrackableKind
import com.galvevan.core.ar.api.TrackedImage
import com.galvevan.core.ar.api.TrackingFailureReason
import com.galvevan.core.ar.api.TrackingState
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.domain.entity.MarkerDescriptor
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ARCore-backed [ArRuntime]. Frame-bound ARCore calls run on the GL thread via
 * the renderer; state reaches the UI only through StateFlow/SharedFlow.
 */
class ArCoreRuntime(context: Context) : ArRuntime {

    /**
     * The runtime keeps the application context rather than the passed one, so no Activity stays
     * reachable through it.
     */
    private val appContext = context.applicationContext
    private val availabilityChecker = ArCoreAvailabilityChecker()
    /**
     * Saves and loads AnchorRecords for persist, loadForArea and flushPendingRecords.
     */
    private val anchorPersistence = AnchorRecordPersistence(appContext)
    /**
     * Single source of marker descriptors, both for building the image database and for the name,
     * area and database lookups.
     */
    private val markerRegistry = AssetMarkerRegistry(appContext)

    // Requested session config; applied whenever the session is configured.
    private var sessionConfig = ArSessionConfig()

    // ---- session/tracking state --------------------------------------------

    private val _state = MutableStateFlow(ArSessionState.CREATED)
    /**
     * create sets CREATED or ERROR, resume moves through STARTING to RUNNING or ERROR, pause sets
     * PAUSED and destroy sets STOPPED.
     */
    override val state: StateFlow<ArSessionState> = _state.asStateFlow()

    /**
     * Starts PAUSED. onFrameUpdated overwrites it on every frame, and pause and
     * onCameraUnavailable force it to STOPPED.
     */
    private val _trackingState = MutableStateFlow(TrackingState.PAUSED)
    override val trackingState: StateFlow<TrackingState> = _trackingState.asStateFlow()

    /**
     * Null whenever the camera is TRACKING and after pause; otherwise it holds ARCore's reason
     * mapped to the API enum.
     */
    private val _failureReason = MutableStateFlow<TrackingFailureReason?>(null)
    override val failureReason: StateFlow<TrackingFailureReason?> = _failureReason.asStateFlow()

    /**
     * Written only on frames where the camera is TRACKING, so it keeps the last tracked pose
     * through lost tracking; pause and destroy do not reset it.
     */
    private val _lastGoodPose = MutableStateFlow<Pose?>(null)
    override val lastGoodPose: StateFlow<Pose?> = _lastGoodPose.asStateFlow()

    // ---- anchors/placement state -------------------------------------------

    private val arcAnchors = ConcurrentHashMap<String, Anchor>()
    /**
     * Keyed by the same id as arcAnchors. Every path that adds or removes an entry in one map does
     * the same in the other and then republishes _anchors.
     */
    private val anchorHandles = ConcurrentHashMap<String, AnchorHandle>()
    /**
     * A snapshot copy of anchorHandles.values, so its order follows the concurrent map's iteration
     * order, not creation order.
     */
    private val _anchors = MutableStateFlow<List<AnchorHandle>>(emptyList())
    override val anchors: StateFlow<List<AnchorHandle>> = _anchors.asStateFlow()

    // Pending anchor-creation requests queued from a non-GL caller.
    // Drained on the GL thread in onFrameUpdated, where creating an
    // ArCore Anchor is safe. ConcurrentLinkedQueue = MPMC safe.
    private data class PendingAnchorCreate(val handle: AnchorHandle, val pose: Pose)
    /**
     * Queued handles count toward MAX_ANCHORS together with live ones, so a burst of off-thread
     * requests cannot exceed the cap before the GL thread drains them.
     */
    private val pendingAnchorCreates =
        ConcurrentLinkedQueue<PendingAnchorCreate>()

    // ---- markers state -----------------------------------------------------

    private val _detectedImages = MutableStateFlow<List<TrackedImage>>(emptyList())
    /**
     * Refreshed at most every 100 ms by publishDetectedImages. It holds PAUSED images as well as
     * TRACKING ones; only STOPPED images are dropped.
     */
    override val detectedImages: StateFlow<List<TrackedImage>> = _detectedImages.asStateFlow()

    /**
     * With no replay, events emitted while nobody collects are lost; tryEmit also drops an event
     * when the 8-slot buffer is full.
     */
    private val _detectionEvents = MutableSharedFlow<MarkerDetectionEvent>(replay = 0, extraBufferCapacity = 8)
    override val detectionEvents: Flow<MarkerDetectionEvent> = _detectionEvents.asSharedFlow()

    /**
     * Set by buildImageDatabase after a successful build and cleared to null when
     * ensureImageDatabase finds no usable marker bitmaps.
     */
    private val _activeDatabase = MutableStateFlow<ImgdbRef?>(null)
    override val activeDatabase: StateFlow<ImgdbRef?> = _activeDatabase.asStateFlow()

    // ---- depth/distance state ----------------------------------------------

    private val _depthMode = MutableStateFlow(DepthMode.DISABLED)
    /**
     * Reflects the depth mode actually configured, not the requested one. It is AUTOMATIC only
     * when requested and supported by the device.
     */
    override val mode: StateFlow<DepthMode> = _depthMode.asStateFlow()

    /**
     * Can only hold true while depth is supported and configured AUTOMATIC. Reconfiguration and a
     * long run of depth-acquire failures switch it back off.
     */
    private val _occlusionEnabled = MutableStateFlow(false)
    override val occlusionEnabled: StateFlow<Boolean> = _occlusionEnabled.asStateFlow()

    /**
     * Last requested screen point for a distance query. A newer request overwrites an unconsumed
     * one, so each frame measures at most the newest point.
     */
    private val pendingDistance = AtomicReference<Vec2?>(null)

    /**
     * processPendingDistance emits one event per consumed request, either Measured or Unavailable.
     */
    private val _distanceEvents = MutableSharedFlow<DistanceEvent>(replay = 0, extraBufferCapacity = 4)
    override val distanceEvents: Flow<DistanceEvent> = _distanceEvents.asSharedFlow()

    /**
     * Null whenever ARCore's light estimate is not VALID.
     */
    private val _pixelIntensity = MutableStateFlow<Float?>(null)
    override val pixelIntensity: StateFlow<Float?> = _pixelIntensity.asStateFlow()
    private val _mainLightDirection = MutableStateFlow<Vec3?>(null)
    override val mainLightDirection: StateFlow<Vec3?> = _mainLightDirection.asStateFlow()
    private val _mainLightIntensity = MutableStateFlow<Float?>(null)
    override val mainLightIntensity: StateFlow<Float?> = _mainLightIntensity.asStateFlow()
    private val _environmentalHdr = MutableStateFlow<EnvHdrLighting?>(null)
    override val environmentalHdr: StateFlow<EnvHdrLighting?> = _environmentalHdr.asStateFlow()

    // ---- overlay/projection state (synchronized hand-off UI -> GL) ----------

    private val overlayLock = Any()
    /**
     * Both lists are replaced as whole references under overlayLock and never edited in place
     * here, so a reader holding the lock sees items and labels from the same setOverlay call.
     */
    private var overlayItems: List<OverlayItem> = emptyList()
    private var overlayLabels: List<OverlayLabel> = emptyList()

    // Bumped under [overlayLock] on every setOverlay/clearOverlay so readers can
    // tell when the overlay has changed.
    @Volatile internal var overlayVersion: Long = 0L
        private set

    /**
     * Returns the current list reference taken under the lock; the renderer draws from it without
     * copying.
     */
    internal fun snapshotOverlayItems(): List<OverlayItem> = synchronized(overlayLock) { overlayItems }
    /**
     * Falls back to a mid-range 0.5 when there is no valid light estimate. Example: pixelIntensity
     * null gives 0.5, and 0.8 gives 0.8.
     */
    internal fun lightIntensityForShading(): Float = _pixelIntensity.value ?: 0.5f

    /**
     * Recomputed at most every 100 ms by publishProjectedLabels; cleared on destroy.
     */
    private val _projectedLabels = MutableStateFlow<List<ProjectedLabel>>(emptyList())
    override val projectedLabels: StateFlow<List<ProjectedLabel>> = _projectedLabels.asStateFlow()

    /**
     * Same newest-wins hand-off as pendingDistance; consumed by processPendingPlacement on the
     * next frame.
     */
    private val pendingPlacement = AtomicReference<Vec2?>(null)
    /**
     * One event per consumed placement request, either Placed or NoHit; it drops events the same
     * way detectionEvents does.
     */
    private val _placementEvents = MutableSharedFlow<PlacementEvent>(replay = 0, extraBufferCapacity = 4)
    override val placementEvents: Flow<PlacementEvent> = _placementEvents.asSharedFlow()

    // ---- session references ------------------------------------------------

    internal var session: Session? = null
        private set

    /**
     * Set by beginFrame and cleared by endFrame. Every frame-bound query checks it first and
     * returns null or an empty result outside that window.
     */
    private var activeFrame: Frame? = null

    /**
     * Captured by the first beginFrame call. Until then isGlThread is false on every thread, so
     * createAnchor always queues.
     */
    @Volatile private var glThread: Thread? = null

    /**
     * Written by onSurfaceChanged. While either dimension is zero, raw-depth measurement, label
     * projection and projectWorldToScreen all return early.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0

    // Marker de-dup: names tracking on the previous frame.
    private var previouslyTrackingNames: Set<String> = emptySet()
    /**
     * System.nanoTime stamps of the last publication, used by the two 100 ms gates.
     */
    private var lastDetectedPublishNs = 0L
    private var lastLabelPublishNs = 0L

    // Records whose save failed; retried by flushPendingRecords.
    private val pendingAnchorRecords = ConcurrentLinkedQueue<AnchorRecord>()

    /**
     * Cached database. ensureImageDatabase returns it without rebuilding, buildImageDatabase
     * replaces it only after a successful build, and destroy clears it.
     */
    private var imageDatabase: AugmentedImageDatabase? = null

    // =====================================================================
    // Lifecycle
    // =====================================================================

    override suspend fun create(config: ArSessionConfig): Outcome<Unit> = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.Main.immediate,
    ) {
        // A second create only stores the new config; it takes effect at the next resume or
        // setDepthMode, and the state flow is left as it is.
        if (session != null) {
            sessionConfig = config
            return@withContext Outcome.Ok(Unit)
        }
        // UNSUPPORTED and APK_TOO_OLD fail as NotSupported, and SUPPORTED_NOT_INSTALLED fails as
        // ArCoreMissing. Every other availability value proceeds.
        when (availabilityChecker.check(appContext)) {
            ArCoreAvailability.UNSUPPORTED, ArCoreAvailability.APK_TOO_OLD -> {
                _state.value = ArSessionState.ERROR
                return@withContext Outcome.Failure(FailureReason("NotSupported"))
            }
            ArCoreAvailability.SUPPORTED_NOT_INSTALLED -> {
                _state.value = ArSessionState.ERROR
                return@withContext Outcome.Failure(FailureReason("ArCoreMissing"))
            }
            else -> Unit
        }
        // Checked after availability. Nothing here requests the permission, so the caller must
        // already hold it.
        if (!hasCameraPermission()) {
            _state.value = ArSessionState.ERROR
            return@withContext Outcome.Failure(FailureReason("CameraPermissionDenied"))
        }
        // Any Throwable from the Session constructor becomes an Unknown failure carrying its
        // message, and the state becomes ERROR.
        try {
            session = Session(appContext)
            sessionConfig = config
            _state.value = ArSessionState.CREATED
            Outcome.Ok(Unit)
        } catch (t: Throwable) {
            _state.value = ArSessionState.ERROR
            Outcome.Failure(FailureReason("Unknown", t.message))
        }
    }

    override suspend fun resume(): Outcome<Unit> = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.Main.immediate,
    ) {
        // Requires a successful create. Without a session it fails without touching the state
        // flow.
        val s = session ?: return@withContext Outcome.Failure(FailureReason("SessionNotRunning"))
        if (!hasCameraPermission()) {
            _state.value = ArSessionState.ERROR
            return@withContext Outcome.Failure(FailureReason("CameraPermissionDenied"))
        }
        // STARTING is published before s.resume(). Any exception from resuming or configuring ends
        // in ERROR rather than leaving STARTING showing.
        _state.value = ArSessionState.STARTING
        try {
            s.resume()
            // Runs after the session resumes, on every resume. It reapplies the full configuration
            // but rebuilds the image database only when none is cached.
            applyConfig(s)
            _state.value = ArSessionState.RUNNING
            Outcome.Ok(Unit)
        } catch (t: Throwable) {
            _state.value = ArSessionState.ERROR
            Outcome.Failure(FailureReason("Unknown", t.message))
        }
    }

    /**
     * Unlike the other lifecycle calls this is neither suspending nor dispatched to Main. The
     * flows end up in the paused state even when ARCore's pause throws.
     */
    override fun pause() {
        val s = session ?: return
        try {
            s.pause()
        } catch (_: Throwable) {
            // Pause failures are ignored.
        }
        _state.value = ArSessionState.PAUSED
        // Clearing the failure reason keeps a stale reason from showing while paused.
        _trackingState.value = TrackingState.STOPPED
        _failureReason.value = null
    }

    override suspend fun destroy() = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.Main.immediate,
    ) {
        // Without a session this is a no-op, and the state flow is not set to STOPPED.
        val s = session ?: return@withContext
        // Persist queued anchor records before the session goes away.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Runs on IO before anything is torn down. Records that still fail stay in
            // pendingAnchorRecords, because nothing here clears that queue.
            flushPendingRecords()
        }
        // The field is nulled before close, so calls that check session see no session from this
        // point on.
        session = null
        try { s.close() } catch (_: Throwable) { }
        for (a in arcAnchors.values) {
            try { a.detach() } catch (_: Throwable) { }
        }
        // Queued creates that never reached the GL thread are dropped here. Their handles were
        // already returned as Ok but never appear in anchors.
        arcAnchors.clear(); anchorHandles.clear(); pendingAnchorCreates.clear()
        _anchors.value = emptyList()
        // Goes through setOverlay, so overlayVersion is bumped as well.
        clearOverlay()
        _projectedLabels.value = emptyList()
        // Forces the next create and resume to decode and build the image database again.
        imageDatabase = null
        _detectedImages.value = emptyList()
        // Reset so markers that were tracking fire detection events again in the next session.
        previouslyTrackingNames = emptySet()
        _state.value = ArSessionState.STOPPED
    }

    // =====================================================================
    // Depth mode
    // =====================================================================

    override suspend fun setDepthMode(mode: DepthMode) = kotlinx.coroutines.withContext(
        kotlinx.coroutines.Dispatchers.Main.immediate,
    ) {
        // The request is stored even without a session, so a later applyConfig resolves it.
        sessionConfig = sessionConfig.copy(depthMode = mode)
        val s = session ?: return@withContext
        try {
            val config = s.config
            // Resolved against device support, so asking for AUTOMATIC on an unsupported device
            // configures DISABLED. The cached image database is carried over so markers keep
            // working.
            config.depthMode = resolveDepthMode(s)
            imageDatabase?.let { config.augmentedImageDatabase = it }
            s.configure(config)
            // Reads back what was configured. If configure threw, the earlier value stays.
            _depthMode.value = if (config.depthMode == Config.DepthMode.AUTOMATIC)
                DepthMode.AUTOMATIC else DepthMode.DISABLED
        } catch (_: Throwable) {
            // A configure failure must not crash.
        }
        // Runs whenever a session exists, even after a failed configure, so occlusion cannot stay
        // on once depth is off.
        disableOcclusionIfDepthUnavailable()
    }

    // =====================================================================
    // Session configuration
    // =====================================================================

    private suspend fun applyConfig(s: Session) {
        // Returns the cached database or builds one, decoding bitmaps on IO; null means markers
        // are disabled for this configuration.
        val database = ensureImageDatabase(s)
        val config = Config(s).apply {
            focusMode = Config.FocusMode.AUTO
            planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
            lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
            instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
            depthMode = resolveDepthMode(s)
            // The image database is optional; skip it when none could be built.
            if (database != null) augmentedImageDatabase = database
        }
        // Exceptions propagate to resume, which maps them to ERROR.
        s.configure(config)
        _depthMode.value = if (config.depthMode == Config.DepthMode.AUTOMATIC) {
            DepthMode.AUTOMATIC
        } else {
            DepthMode.DISABLED
        }
        disableOcclusionIfDepthUnavailable()
    }

    // Falls back to DISABLED when depth is not requested or not supported.
    private fun resolveDepthMode(s: Session): Config.DepthMode =
        if (sessionConfig.depthMode == DepthMode.AUTOMATIC &&
            s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
        ) {
            Config.DepthMode.AUTOMATIC
        } else {
            Config.DepthMode.DISABLED
        }

    /**
     * Only checks the grant; both create and resume fail with CameraPermissionDenied when it is
     * missing.
     */
    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    // =====================================================================
    // Anchors
    // =====================================================================

    override fun createAnchor(pose: Pose, kind: AnchorKind): Outcome<AnchorHandle> {
        // No session means no anchor, whether or not a GL thread is known.
        val s = session ?: return Outcome.Failure(FailureReason("SessionNotRunning"))
        // Example: 60 live anchors plus 4 queued gives 64, which hits MAX_ANCHORS and fails as
        // TooManyAnchors.
        if (anchorHandles.size + pendingAnchorCreates.size >= MAX_ANCHORS) {
            return Outcome.Failure(FailureReason("TooManyAnchors"))
        }
        // ARCore requires anchor creation on the GL thread. If called from the GL
        // thread itself, create immediately; otherwise queue the request —
        // onFrameUpdated drains it on the GL thread.
        if (isGlThread()) {
            // On the GL thread the caller gets createAnchorInternal's real outcome, including an
            // ARCore failure.
            return createAnchorInternal(s, pose, kind, null)
        }
        // Asynchronous: report success with the pending handle; the ARCore anchor
        // is created later on the GL thread and surfaces via `anchors`.
        val handle = AnchorHandle(UUID.randomUUID().toString(), kind, pose)
        // The queued handle keeps its id through creation, so the Ok handle returned here equals
        // the one that later shows up in anchors.
        pendingAnchorCreates.add(PendingAnchorCreate(handle, pose))
        return Outcome.Ok(handle)
    }

    /**
     * A non-null id is reused, which lets queued requests keep the handle id already given to the
     * caller; null mints a fresh UUID.
     */
    private fun createAnchorInternal(
        s: Session, pose: Pose, kind: AnchorKind, id: String?,
    ): Outcome<AnchorHandle> {
        val handle = AnchorHandle(id ?: UUID.randomUUID().toString(), kind, pose)
        return try {
            // If ARCore throws, neither map is touched and the failure carries the exception
            // message.
            val arcAnchor = s.createAnchor(pose.toArcPose())
            arcAnchors[handle.id] = arcAnchor
            anchorHandles[handle.id] = handle
            // Republishes the whole map as a fresh list, so collectors always receive a new list
            // instance.
            _anchors.value = anchorHandles.values.toList()
            Outcome.Ok(handle)
        } catch (t: Throwable) {
            Outcome.Failure(FailureReason("Unknown", t.message))
        }
    }

    /**
     * Compares against the captured GL thread; before the first beginFrame this is false
     * everywhere.
     */
    private fun isGlThread(): Boolean = Thread.currentThread() == glThread

    // Drains pending anchor-creation requests on the GL thread (called from
    // onFrameUpdated).
    private fun processPendingAnchorCreates() {
        // Without a session the queue is left intact instead of being drained.
        val s = session ?: return
        while (true) {
            // Polls until the queue is empty, so requests added while draining are handled in the
            // same pass. Each outcome is not inspected, so a request whose ARCore creation fails
            // simply never appears in anchors.
            val pending = pendingAnchorCreates.poll() ?: break
            createAnchorInternal(s, pending.handle.pose, pending.handle.kind, pending.handle.id)
        }
    }

    /**
     * An unknown handle only causes a republish. Errors from ARCore's detach are swallowed, and
     * the handle is removed either way.
     */
    override fun detach(handle: AnchorHandle) {
        arcAnchors.remove(handle.id)?.let { try { it.detach() } catch (_: Throwable) { } }
        anchorHandles.remove(handle.id)
        _anchors.value = anchorHandles.values.toList()
    }

    /**
     * A successful save also removes an earlier queued copy of the record, matched by equals, so
     * it is not written again by a flush.
     */
    override suspend fun persist(record: AnchorRecord): Outcome<Unit> {
        return try {
            anchorPersistence.save(record)
            pendingAnchorRecords.remove(record)
            Outcome.Ok(Unit)
        } catch (t: Throwable) {
            // Queue, then flush later — never lose a write.
            pendingAnchorRecords.add(record)
            Outcome.Failure(FailureReason("IoError", t.message))
        }
    }

    /**
     * Reads every saved record and filters by area; records waiting in pendingAnchorRecords are
     * not included.
     */
    override suspend fun loadForArea(areaId: String): List<AnchorRecord> {
        return anchorPersistence.loadAll().filter { it.areaId == areaId }
    }

    /**
     * Returns a copy, so the caller cannot alter the retry queue.
     */
    override fun pendingRecords(): List<AnchorRecord> = pendingAnchorRecords.toList()

    // Retries saving locally-queued records; records that still fail stay queued.
    internal suspend fun flushPendingRecords() {
        // Iterates over a copy, so removing saved records inside the loop does not disturb the
        // iteration.
        for (r in pendingAnchorRecords.toList()) {
            try { anchorPersistence.save(r); pendingAnchorRecords.remove(r) } catch (_: Throwable) { }
        }
    }

    // =====================================================================
    // Markers
    // =====================================================================

    override fun setActiveDatabase(ref: ImgdbRef): Outcome<Unit> {
        val s = session ?: return Outcome.Failure(FailureReason("SessionNotRunning"))
        // Fails with ImgdbMissing when the registry holds no marker for the requested area.
        if (markerRegistry.all().none { it.areaId == ref.areaId }) {
            return Outcome.Failure(FailureReason("ImgdbMissing", "注册文件无区域「${ref.areaId}」的标记"))
        }
        // Skips the rebuild when that area is already active and a database is cached.
        if (_activeDatabase.value?.areaId == ref.areaId && imageDatabase != null) {
            return Outcome.Ok(Unit)
        }
        // Rebuilds the database from all registered markers.
        val database = buildImageDatabaseBlocking(s)
            ?: run {
            // Reached when no registered marker could be decoded and added.
            return Outcome.Failure(FailureReason("ImgdbCorrupt", "标记图全部加载失败"))
        }
        return try {
            // Repeats applyConfig's settings with the new database. The method is not suspending,
            // so the bitmap decoding above runs on the calling thread.
            val base = Config(s).apply {
                focusMode = Config.FocusMode.AUTO
                planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
                depthMode = resolveDepthMode(s)
                augmentedImageDatabase = database
            }
            s.configure(base)
            _activeDatabase.value = _activeDatabase.value?.copy(areaId = ref.areaId)
            Outcome.Ok(Unit)
        } catch (t: Throwable) {
            Outcome.Failure(FailureReason("ImgdbCorrupt", t.message))
        }
    }

    /**
     * Registry calls are delegated directly. Registering a marker does not rebuild the active
     * image database; that happens on the next build.
     */
    override suspend fun register(descriptor: MarkerDescriptor): Outcome<Unit> =
        markerRegistry.register(descriptor)

    override suspend fun findByArea(areaId: String): List<MarkerDescriptor> =
        markerRegistry.findByArea(areaId)

    override fun findByName(name: String): MarkerDescriptor? = markerRegistry.findByName(name)

    override fun imgdbFor(areaId: String): ImgdbRef? = markerRegistry.imgdbFor(areaId)

    /**
     * The cache is checked first, so once built, later resumes reuse the database without decoding
     * any assets.
     */
    private suspend fun ensureImageDatabase(s: Session): AugmentedImageDatabase? {
        imageDatabase?.let { return it }
        // Asset reads and bitmap decoding run on IO, then the build continues on the caller's
        // dispatcher.
        val references = withContext(Dispatchers.IO) { loadMarkerBitmaps() }
        // No usable marker bitmaps clears the published database and returns null, so the session
        // is configured without one.
        if (references.isEmpty()) {
            _activeDatabase.value = null
            return null
        }
        return buildImageDatabase(s, references)
    }

    // Builds a fresh database on the calling thread, bypassing the cached one.
    private fun buildImageDatabaseBlocking(s: Session): AugmentedImageDatabase? =
        buildImageDatabase(s, loadMarkerBitmaps())

    /**
     * Every marker that can be added is added. The cache and the published ref change only when at
     * least one image made it in.
     */
    private fun buildImageDatabase(
        s: Session,
        references: List<MarkerBitmap>,
    ): AugmentedImageDatabase? {
        // Failure to create an empty database also yields null and leaves the cache untouched.
        val database = try {
            AugmentedImageDatabase(s)
        } catch (_: Throwable) {
            return null
        }
        var built = 0
        for (reference in references) {
            try {
                // The physical width is passed in metres. A marker whose addImage throws is
                // skipped without aborting the build.
                database.addImage(reference.name, reference.bitmap, reference.physicalWidthM)
                built++
            } catch (_: Throwable) {
                // A marker that fails to add is skipped; the rest still load.
            }
        }
        // When every add failed, the earlier cache and ref are left as they were.
        if (built == 0) {
            return null
        }
        imageDatabase = database
        // The last field counts images actually added. Example: 5 references with one rejected
        // publishes 4. The area comes from the first loaded reference.
        _activeDatabase.value = ImgdbRef(
            references.first().areaId,
            "markers/markers-registry.json",
            1,
            built,
        )
        return database
    }

    // Reads and decodes marker images from assets; unreadable ones are skipped.
    private fun loadMarkerBitmaps(): List<MarkerBitmap> {
        // A descriptor is skipped without an image file, with a non-positive width, or when its
        // asset cannot be opened or decoded.
        val loaded = mutableListOf<MarkerBitmap>()
        for (descriptor in markerRegistry.all()) {
            val imageFile = descriptor.imageFile ?: continue
            if (descriptor.physicalWidthMm <= 0) continue
            val decoded = try {
                // Opens assets under markers/, and use closes the stream even when decoding
                // throws.
                appContext.assets.open("markers/$imageFile").use { stream ->
                    BitmapFactory.decodeStream(stream)
                }
            } catch (_: Throwable) {
                // decodeStream returns null for undecodable data, so the continue below covers
                // both a read failure and a bad image.
                null
            } ?: continue
            // Millimetres become metres here. Example: 150 mm gives 0.15 m.
            loaded += MarkerBitmap(
                name = descriptor.name,
                areaId = descriptor.areaId,
                physicalWidthM = descriptor.physicalWidthMm / 1000f,
                bitmap = decoded,
            )
        }
        return loaded
    }

    /**
     * Carries a decoded marker image from loadMarkerBitmaps to buildImageDatabase.
     */
    private data class MarkerBitmap(
        val name: String,
        val areaId: String,
        val physicalWidthM: Float,
        val bitmap: Bitmap,
    )

    private fun publishDetectedImages(frame: Frame) {
        val s = session ?: return
        /**
         * Returns every augmented image the session has seen. A failure skips this frame entirely,
         * leaving detection state untouched.
         */
        val images = try {
            s.getAllTrackables(AugmentedImage::class.java)
        } catch (_: Throwable) {
            return
        }.filter { it.trackingState != com.google.ar.core.TrackingState.STOPPED }

        // Detection events fire once when an image starts tracking, not per frame.
        val tracking = images.filter {
            it.trackingState == com.google.ar.core.TrackingState.TRACKING
        }
        /**
         * Only currently TRACKING names form the set for edge detection; PAUSED images are
         * excluded.
         */
        val nowTrackingNames = tracking.map { it.name }.toSet()
        for (image in tracking) {
            // An image that drops to PAUSED and returns to TRACKING fires its detection event
            // again.
            if (image.name !in previouslyTrackingNames) {
                _detectionEvents.tryEmit(MarkerDetectionEvent(image.name, image.centerPose.toApiPose()))
            }
        }
        /**
         * Updated on every frame before the rate gate, so detection events are never throttled.
         */
        previouslyTrackingNames = nowTrackingNames

        // Published at most ~10 Hz, and only when the mapped list changed.
        val monoNs = System.nanoTime()
        /**
         * Example: with frames 33 ms apart, the stamps 33, 66 and 99 ms stay under 100 ms, so
         * about every fourth frame publishes.
         */
        if (monoNs - lastDetectedPublishNs < 100_000_000L) return
        lastDetectedPublishNs = monoNs
        /**
         * The mapped list includes PAUSED images along with their mapped tracking state.
         */
        val mapped = images.map { image ->
            TrackedImage(
                image.name,
                image.centerPose.toApiPose(),
                image.trackingState.toApi(),
                image.extentX,
                image.extentZ,
                image.index,
            )
        }
        /**
         * Suppresses the write when nothing visibly changed, so collectors are not woken every 100
         * ms.
         */
        if (!sameTrackedImages(mapped, _detectedImages.value)) {
            _detectedImages.value = mapped
        }
    }

    // Index-stable change gate for [publishDetectedImages]: identical name,
    // tracking state, and a (near-)identical pose mean no visible change.
    private fun sameTrackedImages(a: List<TrackedImage>, b: List<TrackedImage>): Boolean {
        // The comparison is positional: the same images in a different order count as a change.
        if (a.size != b.size) return false
        for (i in a.indices) {
            val x = a[i]
            val y = b[i]
            if (x.name != y.name || x.trackingState != y.trackingState) return false
            // Any movement beyond 2 mm counts as changed.
            if (x.pose.position.distanceTo(y.pose.position) > POSE_EPSILON_M) return false
            // dot(q1, q2) near 1 means the same rotation.
            val dot = x.pose.rotation.x * y.pose.rotation.x +
                x.pose.rotation.y * y.pose.rotation.y +
                x.pose.rotation.z * y.pose.rotation.z +
                x.pose.rotation.w * y.pose.rotation.w
            // A dot of 0.9999 is roughly a 1.6 degree turn, since cos(0.81°) ≈ 0.9999; anything
            // smaller counts as unchanged.
            if (dot < ROTATION_EPSILON_DOT) return false
        }
        return true
    }

    // =====================================================================
    // Depth
    // =====================================================================

    override val supported: Boolean
        get() = session?.isDepthModeSupported(Config.DepthMode.AUTOMATIC) == true

    /**
     * Stores the request combined with capability. Example: true while depth is DISABLED stores
     * false.
     */
    override fun setOcclusionEnabled(enabled: Boolean) {
        _occlusionEnabled.value = enabled && supported &&
            _depthMode.value == DepthMode.AUTOMATIC
        // Turning occlusion off restarts the failure streak, so a later re-enable gets the full
        // allowance.
        if (!_occlusionEnabled.value) consecutiveDepthFailures = 0
    }

    /**
     * Called after each configure attempt. It only ever switches occlusion off, never on.
     */
    private fun disableOcclusionIfDepthUnavailable() {
        if (_depthMode.value != DepthMode.AUTOMATIC || !supported) {
            _occlusionEnabled.value = false
            consecutiveDepthFailures = 0
        }
    }

    /**
     * Depth frames need an active frame, device support and AUTOMATIC depth; otherwise null.
     */
    override fun acquireDepthFrame(): DepthFrame? {
        val frame = activeFrame ?: return null
        if (!supported || _depthMode.value != DepthMode.AUTOMATIC) return null
        val image = try {
            // An exception, for example when depth is not yet available for this frame, is treated
            // like a missing image.
            frame.acquireDepthImage16Bits()
        } catch (_: Throwable) {
            null
        }
        if (image == null) {
            // Failures count toward disabling occlusion; a success resets the streak.
            noteDepthAcquireFailure(frame)
            return null
        }
        // Any successful acquire resets the failure streak.
        consecutiveDepthFailures = 0
        // Uses the image's first plane with its own row and pixel strides, taking the buffer in
        // native byte order from position 0.
        val plane = image.planes[0]
        val buffer = plane.buffer.order(java.nio.ByteOrder.nativeOrder()).also { it.position(0) }
        // The DepthFrame owns the ARCore image; the caller must invoke its close callback to
        // release it.
        return DepthFrame(
            image.width,
            image.height,
            image.timestamp,
            DepthFormat.DEPTH16,
            plane.rowStride,
            plane.pixelStride,
            buffer,
            image,
            {
                try {
                    image.close()
                } catch (_: Throwable) {
                    // Closing is best-effort.
                }
            },
        )
    }
    /**
     * Only touched by the methods above. It counts failures that occur while occlusion is on and
     * the camera is tracking.
     */
    private var consecutiveDepthFailures = 0

    // Turns occlusion off after too many consecutive failures while tracking.
    private fun noteDepthAcquireFailure(frame: Frame) {
        // Failures do not count while occlusion is already off.
        if (!_occlusionEnabled.value) return
        // A frame where the camera is not tracking resets the streak, so only failures during
        // TRACKING accumulate.
        if (frame.camera.trackingState != com.google.ar.core.TrackingState.TRACKING) {
            consecutiveDepthFailures = 0
            return
        }
        // Example: at 30 fps, 90 failures is about three seconds of missing depth. The counter
        // resets when occlusion turns off.
        if (++consecutiveDepthFailures >= MAX_DEPTH_ACQUIRE_FAILURES) {
            consecutiveDepthFailures = 0
            _occlusionEnabled.value = false
        }
    }

    /**
     * Reads raw depth and confidence at one screen pixel of the active frame.
     */
    override fun depthAt(screen: Vec2): DepthSample? {
        val frame = activeFrame ?: return null
        if (!supported || _depthMode.value != DepthMode.AUTOMATIC) return null
        val measurement = measureRawDepth(frame, screen) ?: return null
        return DepthSample(measurement.distanceM, measurement.confidence)
    }

    override fun requestDistance(screen: Vec2) {
        // Non-blocking; the result arrives on distanceEvents during a later frame.
        pendingDistance.set(screen)
    }

    override fun hitTestDepth(screen: Vec2): HitResult? {
        val frame = activeFrame ?: return null
        if (!supported || _depthMode.value != DepthMode.AUTOMATIC) return null
        val measurement = measureRawDepth(frame, screen) ?: return null
        // Low-confidence samples give no hit; the threshold lives in DepthMath.isReliable.
        if (!DepthMath.isReliable(measurement.confidence)) {
            return null
        }
        val cameraIntrinsics = frame.camera.textureIntrinsics
        // Scale texture intrinsics into the raw-depth image resolution — the two
        // are not the same resolution.
        val depthDims = cameraIntrinsics.imageDimensions
        // Zero or negative texture dimensions would mean dividing by zero below, so they give no
        // hit.
        if (depthDims[0] <= 0 || depthDims[1] <= 0) return null
        // Example: a 1920-pixel texture and a 160-pixel depth image give a scale of 160/1920 ≈
        // 0.083, so a focal length of 1500 becomes 125 depth pixels.
        val scaleX = measurement.imageWidth.toFloat() / depthDims[0]
        val scaleY = measurement.imageHeight.toFloat() / depthDims[1]
        // The +0.5 samples the centre of the depth pixel, and the depth goes in converted from
        // metres to millimetres.
        val localM = DepthMath.backProjectToCameraSpace(
            measurement.pixelX + 0.5f,
            measurement.pixelY + 0.5f,
            measurement.distanceM * 1000f,
            cameraIntrinsics.focalLength[0] * scaleX,
            cameraIntrinsics.focalLength[1] * scaleY,
            cameraIntrinsics.principalPoint[0] * scaleX,
            cameraIntrinsics.principalPoint[1] * scaleY,
        )
        val poseM4 = frame.camera.pose
        val cameraToWorld = poseM4.toApiPose()
        // Transform the camera-space point into world space (rotation + translation).
        val worldPoint = cameraToWorld.transformPoint(localM)
        // The reported distance is from the camera position to the resulting world point.
        return HitResult(
            Pose(worldPoint, cameraToWorld.rotation),
            TrackableKind.DEPTH,
            worldPoint.distanceTo(cameraToWorld.position),
        )
    }

    private fun measureRawDepth(frame: Frame, screen: Vec2): RawDepthMeasurement? {
        // Map the screen point into normalized depth-texture coordinates.
        if (viewportWidth <= 0 || viewportHeight <= 0) return null
        // Converts pixels to normalized device coordinates using the viewport from
        // onSurfaceChanged.
        val normalized = DepthMath.screenToNdc(
            screen.x, screen.y, viewportWidth, viewportHeight,
        )
        val texCoords = FloatArray(2)
        try {
            // Maps view coordinates into normalized camera-texture coordinates, which are then
            // used as fractions of the raw depth image size.
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                floatArrayOf(normalized.x, normalized.y),
                Coordinates2d.TEXTURE_NORMALIZED,
                texCoords,
            )
        } catch (_: Throwable) {
            return null
        }
        // Coordinates outside 0..1 fall outside the camera image, so there is nothing to sample.
        if (
            texCoords[0] < 0f || texCoords[0] > 1f ||
            texCoords[1] < 0f || texCoords[1] > 1f
        ) {
            return null
        }

        val depthImage = try {
            // Throws when no raw depth is available for this frame, giving null.
            frame.acquireRawDepthImage16Bits()
        } catch (_: Throwable) {
            return null
        }
        val confidenceImage = try {
            frame.acquireRawDepthConfidenceImage()
        } catch (_: Throwable) {
            // The depth image is already acquired, so it is closed before bailing out.
            try { depthImage.close() } catch (_: Throwable) { }
            return null
        }
        return try {
            // Example: with a 160-pixel width, 0.5 maps to 80, and 1.0 maps to 160, which is
            // clamped to 159.
            val pixelX = (texCoords[0] * depthImage.width).toInt()
                .coerceIn(0, depthImage.width - 1)
            val pixelY = (texCoords[1] * depthImage.height).toInt()
                .coerceIn(0, depthImage.height - 1)
            val depthPlane = depthImage.planes[0]
            val confidencePlane = confidenceImage.planes[0]
            val depthBuffer = depthPlane.buffer.order(java.nio.ByteOrder.nativeOrder())
            val depthMm = DepthMath.readDepthMm(
                depthBuffer,
                pixelX,
                pixelY,
                depthPlane.rowStride,
                depthPlane.pixelStride,
                depthImage.width,
                depthImage.height,
            )
            // Unmeasurable depth returns null without reading confidence.
            if (!DepthMath.isMeasurableDepth(depthMm)) {
                null
            } else {
                val confidenceBuffer = confidencePlane.buffer
                    .order(java.nio.ByteOrder.nativeOrder())
                val confidenceByte = DepthMath.readConfidence(
                    confidenceBuffer,
                    pixelX,
                    pixelY,
                    confidencePlane.rowStride,
                    confidencePlane.pixelStride,
                    confidenceImage.width,
                    confidenceImage.height,
                )
                // Example: 1250 mm gives distanceM 1.25. The pixel and size fields let
                // hitTestDepth rescale intrinsics.
                RawDepthMeasurement(
                    distanceM = depthMm / 1000f,
                    confidence = DepthMath.confidenceToUnit(confidenceByte),
                    pixelX = pixelX,
                    pixelY = pixelY,
                    imageWidth = depthImage.width,
                    imageHeight = depthImage.height,
                )
            }
        } catch (_: Throwable) {
            null
        } finally {
            // Both images are closed on every path, including success, because only copied numbers
            // leave this method.
            try { depthImage.close() } catch (_: Throwable) { }
            try { confidenceImage.close() } catch (_: Throwable) { }
        }
    }

    /**
     * Pixel coordinates here refer to the raw depth image, whose size can differ from the camera
     * texture's.
     */
    private data class RawDepthMeasurement(
        val distanceM: Float,
        val confidence: Float,
        val pixelX: Int,
        val pixelY: Int,
        val imageWidth: Int,
        val imageHeight: Int,
    )

    // =====================================================================
    // Hit testing / placement
    // =====================================================================

    override fun hitTest(screen: Vec2): List<HitResult> {
        /**
         * Screen coordinates go to ARCore unchanged, and hits keep ARCore's order.
         */
        val frame = activeFrame ?: return emptyList()
        return try {
            frame.hitTest(screen.x, screen.y).mapNotNull { hit ->
                try {
                    HitResult(
                        hit.hitPose.toApiPose(),
                        hit.trackable.toApiKind(),
                        hit.distance,
                    )
                } catch (_: Throwable) {
                    null // per-hit tolerance: never poison the list
                }
            }
        } catch (_: Throwable) {
            // If the whole hit test throws, the caller gets an empty list.
            emptyList()
        }
    }

    /**
     * The version bump happens under the same lock as the list swap, so the version matches the
     * lists it was bumped with.
     */
    override fun setOverlay(items: List<OverlayItem>, labels: List<OverlayLabel>) {
        synchronized(overlayLock) {
            overlayItems = items
            overlayLabels = labels
            overlayVersion++
        }
    }

    override fun clearOverlay() {
        // Replaces both lists with empty ones through setOverlay, which bumps overlayVersion like
        // any other change.
        setOverlay(emptyList(), emptyList())
    }

    override fun requestPlacement(screen: Vec2) {
        // Newest-wins: a second tap before the next frame replaces the first.
        pendingPlacement.set(screen)
    }

    /**
     * Both calls delegate to the availability checker and need no session.
     */
    override suspend fun availability(): ArCoreAvailability = availabilityChecker.check(appContext)

    override suspend fun requestInstall(activity: Activity): ArCoreInstallResult =
        availabilityChecker.requestInstall(activity)

    // =====================================================================
    // Frame callbacks (GL thread) — driven by ArSceneRenderer
    // =====================================================================

    internal fun onSurfaceChanged(width: Int, height: Int) {
        // Also feeds label projection and the screen-to-depth mapping.
        viewportWidth = width
        viewportHeight = height
    }

    /**
     * The first thread that begins a frame becomes the GL thread that createAnchor compares
     * against.
     */
    internal fun beginFrame(frame: Frame) {
        if (glThread == null) glThread = Thread.currentThread()
        activeFrame = frame
    }

    internal fun endFrame() {
        // Keeps calls made between frames from reading a frame that is no longer current.
        activeFrame = null
    }

    /**
     * Sets the tracking state to STOPPED with a CAMERA_UNAVAILABLE reason.
     */
    internal fun onCameraUnavailable() {
        _trackingState.value = TrackingState.STOPPED
        _failureReason.value = TrackingFailureReason.CAMERA_UNAVAILABLE
    }

    // Publishes per-frame tracking and light state, then runs queued frame work.
    internal fun onFrameUpdated(frame: Frame) {
        val camera = frame.camera
        _trackingState.value = camera.trackingState.toApi()
        // The failure reason is null while tracking and mapped from ARCore otherwise.
        _failureReason.value = if (camera.trackingState == com.google.ar.core.TrackingState.TRACKING) {
            null
        } else {
            camera.trackingFailureReason.toApi()
        }
        if (camera.trackingState == com.google.ar.core.TrackingState.TRACKING) {
            _lastGoodPose.value = camera.pose.toApiPose()
        }

        val light = frame.lightEstimate
        // Invalid estimates publish null, which lightIntensityForShading turns into 0.5.
        _pixelIntensity.value =
            if (light.state == LightEstimate.State.VALID) light.pixelIntensity else null

        // All of these run against this frame. processPendingDistance goes through depthAt, which
        // reads activeFrame, so this callback must run between beginFrame and endFrame.
        processPendingPlacement(frame)
        processPendingAnchorCreates()
        publishDetectedImages(frame)
        processPendingDistance(frame)
        publishProjectedLabels(frame)
    }

    private fun processPendingDistance(frame: Frame) {
        // Consumes the request even when no measurement is possible, so each request yields
        // exactly one event.
        val screen = pendingDistance.getAndSet(null) ?: return
        val sample = depthAt(screen)
        // A failed measurement emits Unavailable. A measured one carries its confidence and
        // whether DepthMath deems it reliable.
        _distanceEvents.tryEmit(
            if (sample == null) DistanceEvent.Unavailable
            else DistanceEvent.Measured(
                sample.distanceM,
                sample.confidence,
                DepthMath.isReliable(sample.confidence),
            )
        )
    }

    private fun processPendingPlacement(frame: Frame) {
        val screen = pendingPlacement.getAndSet(null) ?: return
        if (anchorHandles.size + pendingAnchorCreates.size >= MAX_ANCHORS) {
            _placementEvents.tryEmit(PlacementEvent.NoHit)
            return
        }
        val hit = try {
            // Takes the first Plane or Point hit, ignoring other trackables such as augmented
            // images.
            frame.hitTest(screen.x, screen.y).firstOrNull {
                it.trackable is Plane || it.trackable is Point
            }
        } catch (_: Throwable) {
            null
        } ?: try {
            // Fall back to instant placement when no plane or point was hit.
            frame.hitTestInstantPlacement(screen.x, screen.y, INSTANT_PLACEMENT_DISTANCE_M)
                .firstOrNull()
        } catch (_: Throwable) {
            null
        }

        // The anchor comes from the HitResult itself rather than from a bare pose, and a creation
        // failure turns into NoHit.
        val arcAnchor = try { hit?.createAnchor() } catch (_: Throwable) { null }
        if (hit == null || arcAnchor == null) {
            // Nothing was hit, or the anchor could not be created.
            _placementEvents.tryEmit(PlacementEvent.NoHit)
            return
        }
        val pose = hit.hitPose.toApiPose()
        // Placed anchors are always MANUAL and get a fresh id.
        val handle = AnchorHandle(UUID.randomUUID().toString(), AnchorKind.MANUAL, pose)
        arcAnchors[handle.id] = arcAnchor
        anchorHandles[handle.id] = handle
        _anchors.value = anchorHandles.values.toList()
        // The trackable kind reports how the hit was found. Example: an instant-placement hit
        // reports INSTANT_PLACEMENT.
        _placementEvents.tryEmit(PlacementEvent.Placed(pose, hit.trackable.toApiKind()))
    }

    // Projects each label anchor to screen space with the camera's view/projection
    // matrices and the current viewport, at most ~10 Hz.
    private fun publishProjectedLabels(frame: Frame) {
        val monoNs = System.nanoTime()
        // The label gate runs before anything else, so an overlay change can take up to 100 ms to
        // reach projectedLabels.
        if (monoNs - lastLabelPublishNs < 100_000_000L) return
        lastLabelPublishNs = monoNs
        // Only the reference is taken under the lock; projecting happens outside it.
        val labels = synchronized(overlayLock) { overlayLabels }
        if (labels.isEmpty()) {
            // Publishes the empty list once instead of on every gated frame.
            if (_projectedLabels.value.isNotEmpty()) _projectedLabels.value = emptyList()
            return
        }
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        val camera = frame.camera
        camera.getViewMatrix(viewMatrixCache, 0)
        // Uses fixed clip planes of 0.05 m and 100 m for labels.
        camera.getProjectionMatrix(projMatrixCache, 0, 0.05f, 100f)
        // Computes projection × view in column-major order, so a world point times vpMatrixCache
        // gives clip coordinates.
        Matrix.multiplyMM(vpMatrixCache, 0, projMatrixCache, 0, viewMatrixCache, 0)
        val camPose = camera.pose.toApiPose().position
        val w = viewportWidth.toFloat()
        val h = viewportHeight.toFloat()
        val projected = labels.map { label ->
            val clip = transformPoint(vpMatrixCache, label.anchor)
            val distance = label.anchor.distanceTo(camPose)
            // A w at or below 1e-4 means the point is at or behind the camera, so the label is
            // hidden at 0,0 but keeps its distance.
            if (clip[3] <= 1e-4f) {
                ProjectedLabel(label.itemId, label.text, 0f, 0f, false, distance)
            } else {
                val ndcX = clip[0] / clip[3]
                val ndcY = clip[1] / clip[3]
                val ndcZ = clip[2] / clip[3]
                // Example: with a 1080-pixel width, ndcX 0.5 gives x 810. ndcY 1 gives y 0 because
                // screen y grows downward. Visibility allows a 10% margin past the screen edges
                // and a wider margin in depth.
                ProjectedLabel(
                    label.itemId,
                    label.text,
                    (ndcX * 0.5f + 0.5f) * w,
                    (0.5f - ndcY * 0.5f) * h,
                    ndcZ in -1.2f..1.2f && ndcX in -1.1f..1.1f && ndcY in -1.1f..1.1f,
                    distance,
                )
            }
        }
        _projectedLabels.value = projected
    }

    // Reusable projection scratch (GL thread only).
    private val viewMatrixCache = FloatArray(16)
    /**
     * Also used by projectWorldToScreen, so both must run on the GL thread.
     */
    private val projMatrixCache = FloatArray(16)
    private val vpMatrixCache = FloatArray(16)

    /**
     * Multiplies a column-major 4×4 matrix by (x, y, z, 1); index 3 of the result is the
     * clip-space w used for the perspective divide.
     */
    private fun transformPoint(matrix: FloatArray, v: Vec3): FloatArray = floatArrayOf(
        matrix[0] * v.x + matrix[4] * v.y + matrix[8] * v.z + matrix[12],
        matrix[1] * v.x + matrix[5] * v.y + matrix[9] * v.z + matrix[13],
        matrix[2] * v.x + matrix[6] * v.y + matrix[10] * v.z + matrix[14],
        matrix[3] * v.x + matrix[7] * v.y + matrix[11] * v.z + matrix[15],
    )

    // =====================================================================
    // Camera / projection
    // =====================================================================

    override fun currentPose(): Pose? {
        // Returns ARCore's pose even while tracking is PAUSED; only STOPPED gives null.
        val frame = activeFrame ?: return null
        val camera = frame.camera
        return if (camera.trackingState == com.google.ar.core.TrackingState.STOPPED) {
            null
        } else {
            camera.pose.toApiPose()
        }
    }

    // Column-major float[16] as ARCore returns it; null when there is no active frame.
    override fun viewMatrix(): FloatArray? {
        val frame = activeFrame ?: return null
        // Allocates a new array on each call, so the caller may keep the result.
        val out = FloatArray(16)
        frame.camera.getViewMatrix(out, 0)
        return out
    }

    override fun projectionMatrix(near: Float, far: Float): FloatArray? {
        val frame = activeFrame ?: return null
        val out = FloatArray(16)
        // Near and far come from the caller, unlike the fixed planes used for labels.
        frame.camera.getProjectionMatrix(out, 0, near, far)
        return out
    }

    /**
     * Uses the same math as label projection but skips the visibility test, so off-screen points
     * still get coordinates; only points behind the camera return null.
     */
    override fun projectWorldToScreen(point: Vec3): Vec2? {
        val frame = activeFrame ?: return null
        if (viewportWidth <= 0 || viewportHeight <= 0) return null
        val camera = frame.camera
        camera.getViewMatrix(viewMatrixCache, 0)
        camera.getProjectionMatrix(projMatrixCache, 0, 0.05f, 100f)
        Matrix.multiplyMM(vpMatrixCache, 0, projMatrixCache, 0, viewMatrixCache, 0)
        val clip = transformPoint(vpMatrixCache, point)
        if (clip[3] <= 1e-4f) return null
        val ndcX = clip[0] / clip[3]
        val ndcY = clip[1] / clip[3]
        return Vec2(
            x = (ndcX * 0.5f + 0.5f) * viewportWidth,
            y = (0.5f - ndcY * 0.5f) * viewportHeight,
        )
    }

    // Renderer that drives this runtime's frame callbacks.
    override fun createGlRenderer(displayRotationProvider: () -> Int): GLSurfaceView.Renderer =
        ArSceneRenderer(appContext, this, displayRotationProvider)

    // =====================================================================
    // helpers
    // =====================================================================

    private fun Trackable.toApiKind(): TrackableKind = when (this) {
        is Plane -> if (type == Plane.Type.HORIZONTAL_UPWARD_FACING ||
            type == Plane.Type.HORIZONTAL_DOWNWARD_FACING
        ) {
            // Both upward- and downward-facing horizontal planes map to PLANE_HORIZONTAL; every
            // other plane type maps to PLANE_VERTICAL.
            TrackableKind.PLANE_HORIZONTAL
        } else {
            TrackableKind.PLANE_VERTICAL
        }
        is com.google.ar.core.Point -> TrackableKind.POINT
        is InstantPlacementPoint -> TrackableKind.INSTANT_PLACEMENT
        else -> TrackableKind.OTHER
    }

    private companion object {
        /**
         * createAnchor checks this against live plus queued anchors.
         */
        const val MAX_ANCHORS = 64
        /**
         * Distance in metres that ARCore assumes for an instant-placement hit when nothing else
         * was hit.
         */
        const val INSTANT_PLACEMENT_DISTANCE_M = 2f

        // ~10 Hz publication gates for detected images and projected labels.
        const val DETECTED_PUBLISH_INTERVAL_NS = 100_000_000L
        const val LABEL_PUBLISH_INTERVAL_NS = 100_000_000L

        // Change thresholds for suppressing identical publishes: 2 mm position
        // and a quaternion dot product of 0.9999.
        const val POSE_EPSILON_M = 0.002f
        const val ROTATION_EPSILON_DOT = 0.9999f

        // Consecutive depth-acquire failures while tracking before occlusion is
        // turned off.
        const val MAX_DEPTH_ACQUIRE_FAILURES = 90
    }
}
