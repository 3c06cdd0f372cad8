/*
 * The AR patrol's view model, and shared AR view helpers: a Float vector conversion for scene
 * spans, and a formatter that turns a session channel's kind, state and detail into one status
 * line. The view model checks ARCore availability, starts the AR session, records the patrol
 * trajectory from the RTK session and exports it, loads the area's marker library, aligns the plan
 * to the AR world from one detected marker, overlays the area's segments, nodes and inspection
 * points, and records inspection points with a defect at the camera pose. The small wrappers and
 * collectors in this package call its members.
 */
package com.galvevan.feature.arview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.ar.api.ArCoreAvailability
import com.galvevan.core.ar.api.ArCoreAvailabilityMappings
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.ArSessionConfig
import com.galvevan.core.ar.api.DistanceEvent
import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayKind
import com.galvevan.core.ar.api.OverlayLabel
import com.galvevan.core.ar.api.PlacementEvent
import com.galvevan.core.ar.api.ProjectedLabel
import com.galvevan.core.ar.api.TrackedImage
import com.galvevan.core.ar.api.TrackingFailureReason
import com.galvevan.core.ar.api.TrackingState
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SessionState
import com.galvevan.core.device.TrajectoryRecorder
import com.galvevan.core.domain.DisplayNames
import com.galvevan.core.domain.alignment.PlanTransform
import com.galvevan.core.domain.alignment.SolveSingleMarkerAlignmentUseCase
import com.galvevan.core.domain.contract.AlignmentRepository
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.entity.AlignmentMethod
import com.galvevan.core.domain.entity.AlignmentRecord
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.usecase.ExportTrajectoryUseCase
import com.galvevan.core.domain.usecase.RecordInspectionWithDefectUseCase
import com.galvevan.core.domain.usecase.TrajectoryExportResult
import com.galvevan.feature.arview.ins.PedestrianTracker
import java.util.UUID
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

const val AR_DEMO_DISTANCE_M = 1000.0f

internal fun SceneSpan3.toSessionVec3(): Vec3 =
    Vec3(x.toFloat(), y.toFloat(), z.toFloat())

/** 连接通道的状态文案：「类型 · 状态（详情）」，详情为空白时省略。 */
internal fun channelLabel(session: SessionState): String {
    val kindLabel = when (session.channel.kind.name) {
        "USB_SERIAL" -> "USB"
        "BLUETOOTH_SPP" -> "蓝牙"
        else -> "占位"
    }
    // Both lookups match on the enum name string, so an unknown kind shows 占位 and an unknown state
    // shows its raw name.
    val stateLabel = when (session.channel.state.name) {
        "CONNECTED" -> "已连接"
        "CONNECTING" -> "连接中"
        "IDLE" -> "待启动"
        "ERROR" -> "失败"
        else -> session.channel.state.name
    }
    // A null or blank detail gives no suffix; for example BLUETOOTH_SPP, CONNECTING and "timeout"
    // give "蓝牙 · 连接中（timeout）".
    val detailSuffix = session.channel.detail?.takeIf { !it.isBlank() }?.let { "（$it）" } ?: ""
    return "$kindLabel · $stateLabel$detailSuffix"
}

/**
 * AR 巡检。ARCore 可用性检查 → 会话；巡视轨迹（RTK）录制与导出；标记库、单标记对齐；
 * 管线叠加、导航目标、深度遮挡/测距/地下层次；当前位置记录巡检点与缺陷。
 */
class ArViewModel(
    val arRuntime: ArRuntime,
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val inspectionRepository: InspectionRepository,
    private val attachmentRepository: AttachmentRepository,
    private val alignmentRepository: AlignmentRepository,
    private val solveMarkerAlignmentUseCase: SolveSingleMarkerAlignmentUseCase,
    private val recordInspectionWithDefectUseCase: RecordInspectionWithDefectUseCase,
    val exportTrajectoryUseCase: ExportTrajectoryUseCase,
    val trajectoryRecorder: TrajectoryRecorder,
    private val rtkSessionEngine: RtkSessionEngine,
    private val ledgerRepository: LedgerRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    enum class Stage { CHECKING, NEED_INSTALL, UNSUPPORTED, READY }

    /** 图纸对齐的来源：未对齐 / 单标记 / 手动放置兜底。 */
    enum class AlignmentSource { NONE, MARKER, MANUAL }

    /** 地下层次气泡：标签位置与埋深文案。 */
    data class DepthBubble(val itemId: String, val text: String, val screenX: Float, val screenY: Float)

    data class UiState(
        val stage: Stage = Stage.CHECKING,
        val availabilityText: String = "正在检查 ARCore…",
        val availabilityAction: String? = null,
        val rechecking: Boolean = false,
        val sessionStarted: Boolean = false,
        val trackingText: String = "等待会话启动",
        val rtkText: String = "RTK 未连接",
        val areaName: String = "",
        val patrolling: Boolean = false,
        val trajectoryPointCount: Int = 0,
        val exportingTrajectory: Boolean = false,
        /** 最近一次导出结果，界面提示后经 consumeTrajectoryExport 清除。 */
        val trajectoryExport: TrajectoryExportResult? = null,
        val imgdbText: String = "标记库未装载（注册文件/标记图缺失时可用手动兜底）",
        val detectedMarker: String? = null,
        val alignmentSource: AlignmentSource = AlignmentSource.NONE,
        val alignmentText: String = "未对齐",
        val depthSupported: Boolean = false,
        val occlusionEnabled: Boolean = false,
        val occlusionActive: Boolean = false,
        val measureMode: Boolean = false,
        val distanceMm: Int? = null,
        val distanceLowConfidence: Boolean = false,
        val layeringEnabled: Boolean = false,
        val labels: List<ProjectedLabel> = emptyList(),
        val depthBubbles: List<DepthBubble> = emptyList(),
        val navTargetText: String? = null,
        val inspectionMarkersVisible: Boolean = true,
        val inspectionMarkerCount: Int = 0,
        val insStatus: String? = null,
        val opMessage: String? = null,
    ) {
        /** 导出按钮上的计数：已录的轨迹点数。 */
        val trajectoryCount: Int get() = trajectoryPointCount
    }

    val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** 最近一次相机位姿（跟踪正常时）；打点与导航距离用它。 */
    var lastCameraPose: Pose? = null

    /** 用户要求开启遮挡；深度掉线时由 [OcclusionStateCollector] 清除并提示一次。 */
    var occlusionRequested: Boolean = false

    private var area: Area? = null
    private var segments: List<PipelineSegment> = emptyList()
    private var nodes: List<PipelineNode> = emptyList()
    private var inspectionPoints: List<InspectionPoint> = emptyList()
    private var transform: PlanTransform? = null
    private var detectedImages: List<TrackedImage> = emptyList()
    private var navTargetIndex = -1
    private var patrolJob: Job? = null
    private var insJob: Job? = null
    private var insTracker: PedestrianTracker? = null
    private val json = Json { encodeDefaults = true }

    init {
        checkAvailability()
        viewModelScope.launch { loadArea() }
        viewModelScope.launch { arRuntime.activeDatabase.collect(ImgdbRefCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.detectionEvents.collect(MarkerDetectionCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.detectedImages.collect(DetectedImagesCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.distanceEvents.collect(DistanceEventCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.placementEvents.collect(PlacementEventCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.projectedLabels.collect(ProjectedLabelsCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.occlusionEnabled.collect(OcclusionStateCollector(this@ArViewModel)) }
        viewModelScope.launch { arRuntime.lastGoodPose.filterNotNull().collect(CameraPoseCollector(this@ArViewModel)) }
        viewModelScope.launch {
            combine(arRuntime.trackingState, arRuntime.failureReason) { state, reason ->
                TrackingTextFunction(this@ArViewModel)(state, reason ?: TrackingFailureReason.NONE)
            }.collect(TrackingStatusCollector(this@ArViewModel))
        }
        viewModelScope.launch { trajectoryRecorder.state.collect(PointCountCollector(this@ArViewModel)) }
        viewModelScope.launch { rtkSessionEngine.state.collect(SessionStateCollector(this@ArViewModel)) }
    }

    /** 真实查询 ARCore 可用性，并给出对应阶段与说明。 */
    fun checkAvailability() {
        viewModelScope.launch { queryAvailability() }
    }

    private suspend fun queryAvailability() {
        val availability = runCatching { arRuntime.availability() }.getOrDefault(ArCoreAvailability.UNKNOWN)
        val guidance = ArCoreAvailabilityMappings.guidanceFor(availability)
        val stage = when (availability) {
            ArCoreAvailability.SUPPORTED -> Stage.READY
            ArCoreAvailability.SUPPORTED_NOT_INSTALLED, ArCoreAvailability.APK_TOO_OLD -> Stage.NEED_INSTALL
            ArCoreAvailability.UNSUPPORTED, ArCoreAvailability.UNKNOWN -> Stage.UNSUPPORTED
        }
        _ui.update {
            it.copy(
                stage = stage,
                availabilityText = guidance.detail,
                availabilityAction = guidance.action,
                depthSupported = stage == Stage.READY && arRuntime.supported,
                trackingText = if (stage == Stage.READY) it.trackingText else guidance.detail,
            )
        }
    }

    /** 装完 ARCore 后重新检查；「检查中…」至少可见 [ArRecheckFeedback.MIN_CHECKING_VISIBLE_MS]。 */
    fun recheck() {
        if (_ui.value.rechecking) return
        _ui.update { it.copy(rechecking = true) }
        viewModelScope.launch {
            kotlinx.coroutines.delay(ArRecheckFeedback.MIN_CHECKING_VISIBLE_MS)
            queryAvailability()
            val notice = ArRecheckFeedback.noticeFor(_ui.value.stage)
            _ui.update { it.copy(rechecking = false, opMessage = notice ?: it.opMessage) }
        }
    }

    /** READY 且已授相机权限后启动 AR 会话。 */
    fun startSession() {
        if (_ui.value.stage != Stage.READY || _ui.value.sessionStarted) return
        viewModelScope.launch {
            val created = arRuntime.create(ArSessionConfig())
            val resumed = if (created is Outcome.Ok) arRuntime.resume() else created
            when (resumed) {
                is Outcome.Ok -> _ui.update { it.copy(sessionStarted = true, depthSupported = arRuntime.supported) }
                is Outcome.Failure -> _ui.update { it.copy(opMessage = "AR 会话启动失败（${resumed.reason.code}）") }
            }
            loadMarkerLibrary()
        }
    }

    fun pauseSession() = arRuntime.pause()

    private suspend fun loadArea() {
        val current = runCatching { areaRepository.list().firstOrNull() }.getOrNull()
        if (current == null) {
            _ui.update { it.copy(opMessage = "未找到管线区域，请先同步台账") }
            return
        }
        area = current
        segments = runCatching { pipelineRepository.segmentsOf(current.id) }.getOrDefault(emptyList())
        nodes = runCatching { pipelineRepository.nodesOf(current.id) }.getOrDefault(emptyList())
        inspectionPoints = runCatching {
            inspectionRepository.tasksOf(current.id).flatMap { inspectionRepository.pointsOf(it.id) }
        }.getOrDefault(emptyList()).sortedWith(InspectedAtDescendingComparator())
        _ui.update { it.copy(areaName = current.name, inspectionMarkerCount = inspectionPoints.size) }
    }

    // ---- 巡视与轨迹 ----

    /** 开始巡视：新轨迹，RTK 会话运行期间录制。 */
    fun startPatrol() {
        if (_ui.value.patrolling) return
        trajectoryRecorder.reset()
        _ui.update { it.copy(patrolling = true, opMessage = "巡视开始，正在记录轨迹") }
        patrolJob = viewModelScope.launch {
            runCatching { rtkSessionEngine.start() }
            RunningFlow(rtkSessionEngine.state).collect(TrajectoryRecordingCollector(this@ArViewModel))
        }
    }

    fun stopPatrol() {
        if (!_ui.value.patrolling) return
        patrolJob?.cancel()
        patrolJob = null
        trajectoryRecorder.stop()
        _ui.update {
            it.copy(patrolling = false, opMessage = "巡视结束：${trajectoryRecorder.state.value.pointCount} 个轨迹点，可导出")
        }
    }

    /** 导出当前轨迹到报告目录。 */
    fun exportTrajectory() {
        if (_ui.value.exportingTrajectory) return
        val trajectory = trajectoryRecorder.trajectory()
        if (trajectory.points.isEmpty()) {
            _ui.update { it.copy(opMessage = "暂无轨迹点可导出") }
            return
        }
        _ui.update { it.copy(exportingTrajectory = true) }
        viewModelScope.launch {
            when (val result = ExportTrajectoryFunction(this@ArViewModel, trajectory)(this)) {
                is Outcome.Ok -> _ui.update {
                    it.copy(
                        exportingTrajectory = false,
                        trajectoryExport = result.value,
                        opMessage = "轨迹已导出：${result.value.fileName}（${result.value.pointCount} 点）",
                    )
                }
                is Outcome.Failure -> _ui.update {
                    it.copy(exportingTrajectory = false, opMessage = "轨迹导出失败：${result.reason.detail ?: result.reason.code}")
                }
            }
        }
    }

    fun consumeTrajectoryExport() = _ui.update { it.copy(trajectoryExport = null) }

    fun onSession(session: SessionState) {
        val pose = session.pose
        val quality = when (pose?.quality) {
            PositionQuality.FIXED -> "固定解"
            PositionQuality.FLOAT -> "浮动解"
            PositionQuality.SINGLE -> "单点解"
            else -> "无解"
        }
        if (pose != null && pose.quality == PositionQuality.FIXED) {
            insTracker?.onFix(pose.eastM, pose.northM)
        }
        _ui.update { it.copy(rtkText = "${channelLabel(session)} · $quality") }
    }

    // ---- 惯性推算 ----

    fun startIns(tracker: PedestrianTracker) {
        stopIns()
        insTracker = tracker
        tracker.start()
        insJob = viewModelScope.launch { InsStatusUpdater(tracker, this@ArViewModel)(this) }
    }

    fun stopIns() {
        insJob?.cancel()
        insJob = null
        insTracker?.stop()
        insTracker = null
        _ui.update { it.copy(insStatus = null) }
    }

    // ---- 标记与对齐 ----

    /** 装载当前区域的标记库（imgdb）。 */
    fun loadMarkerLibrary() {
        val current = area ?: run {
            _ui.update { it.copy(opMessage = "未找到管线区域，无法装载标记库") }
            return
        }
        val ref = arRuntime.imgdbFor(current.id)
        if (ref == null) {
            _ui.update { it.copy(opMessage = "该区域没有标记库，可点选地面手动放置") }
            return
        }
        val result = arRuntime.setActiveDatabase(ref)
        if (result is Outcome.Failure) {
            _ui.update { it.copy(opMessage = "标记库装载失败（${result.reason.code}）") }
        }
    }

    fun onDetectedImages(images: List<TrackedImage>) {
        detectedImages = images
        val name = images.firstOrNull { it.trackingState == TrackingState.TRACKING }?.name
        _ui.update { it.copy(detectedMarker = name) }
    }

    /** 用当前跟踪到的已登记标记求单标记对齐，保存记录并暂存标记锚点。 */
    fun applyMarkerAlignment() {
        val current = area ?: return
        val image = detectedImages.firstOrNull {
            it.trackingState == TrackingState.TRACKING && arRuntime.findByName(it.name) != null
        }
        if (image == null) {
            _ui.update { it.copy(opMessage = "未跟踪到已登记标记，请对准标记") }
            return
        }
        val descriptor = arRuntime.findByName(image.name) ?: return
        val solved = solveMarkerAlignmentUseCase.solve(
            descriptor,
            image.pose,
            image.extentXM.takeIf { it > 0f },
            image.extentZM.takeIf { it > 0f },
        )
        val solution = when (solved) {
            is Outcome.Ok -> solved.value
            is Outcome.Failure -> {
                _ui.update { it.copy(opMessage = "对齐失败：${solved.reason.detail ?: solved.reason.code}") }
                return
            }
        }
        transform = solution.transform
        val record = AlignmentRecord(
            id = UUID.randomUUID().toString(),
            areaId = current.id,
            markerName = descriptor.name,
            method = AlignmentMethod.SINGLE_MARKER,
            scale = 1.0,
            rotationDeg = solution.rotationDeg,
            translationXMm = solution.translationXMm,
            translationYMm = solution.translationYMm,
            residualErrorMm = solution.residualErrorMm,
            createdAt = System.currentTimeMillis(),
        )
        _ui.update {
            it.copy(
                alignmentSource = AlignmentSource.MARKER,
                alignmentText = "已对齐：${descriptor.name} · 旋转 ${"%.1f".format(solution.rotationDeg)}°" +
                    (solution.sizeCheckText?.let { t -> " · $t" } ?: ""),
                opMessage = "已按标记 ${descriptor.name} 对齐图纸",
            )
        }
        viewModelScope.launch {
            runCatching { alignmentRepository.save(record) }
            MarkerAnchorCreation(current, descriptor.name, image.pose, record.id, this@ArViewModel)(this)
        }
        refreshOverlay()
    }

    /** 放弃当前对齐，重新对准标记。 */
    fun realign() {
        transform = null
        arRuntime.clearOverlay()
        _ui.update {
            it.copy(alignmentSource = AlignmentSource.NONE, alignmentText = "未对齐", navTargetText = null,
                opMessage = "已清除对齐，请重新对准标记")
        }
    }

    /** 屏幕点按：测距模式下测距，否则放置（手动兜底对齐）。 */
    fun onTap(x: Float, y: Float) {
        val screen = com.galvevan.core.common.math.Vec2(x, y)
        if (_ui.value.measureMode) arRuntime.requestDistance(screen) else arRuntime.requestPlacement(screen)
    }

    fun onPlacement(event: PlacementEvent) {
        when (event) {
            is PlacementEvent.Placed -> {
                if (_ui.value.alignmentSource == AlignmentSource.MARKER) {
                    _ui.update { it.copy(opMessage = "已按标记对齐；如需手动放置请先「清除放置」") }
                    return
                }
                // 手动兜底：放置点作图纸原点，朝向按图纸北向（不旋转）。
                transform = PlanTransform(origin = event.pose.position, rotationRad = 0f,
                    scaleMPerMm = SolveSingleMarkerAlignmentUseCase.METERS_PER_MM)
                _ui.update {
                    it.copy(alignmentSource = AlignmentSource.MANUAL, alignmentText = "手动放置（精度有限）",
                        opMessage = "已在点选位置放置图纸原点")
                }
                refreshOverlay()
            }
            PlacementEvent.NoHit -> _ui.update { it.copy(opMessage = "未命中平面，请对准地面后再点") }
        }
    }

    fun clearPlacement() {
        if (_ui.value.alignmentSource != AlignmentSource.MANUAL) return
        realign()
    }

    // ---- 深度 ----

    fun setOcclusion(enabled: Boolean) {
        occlusionRequested = enabled
        _ui.update { it.copy(occlusionEnabled = enabled) }
        viewModelScope.launch { OcclusionToggle(enabled, this@ArViewModel)(this) }
    }

    fun toggleMeasureMode() = _ui.update { it.copy(measureMode = !it.measureMode, distanceMm = null, distanceLowConfidence = false) }

    fun onDistanceEvent(event: DistanceEvent) {
        when (event) {
            is DistanceEvent.Measured -> _ui.update {
                it.copy(distanceMm = (event.distanceM * 1000f).roundToInt(), distanceLowConfidence = !event.reliable)
            }
            DistanceEvent.Unavailable -> _ui.update { it.copy(distanceMm = null, opMessage = "该点暂无深度数据") }
        }
    }

    fun setLayering(enabled: Boolean) {
        _ui.update { it.copy(layeringEnabled = enabled, depthBubbles = if (enabled) it.depthBubbles else emptyList()) }
        if (enabled) computeDepthBubbles(_ui.value.labels)
    }

    /** 地下层次：可见管段标签旁显示埋深。 */
    fun computeDepthBubbles(labels: List<ProjectedLabel>) {
        val byId = segments.associateBy { it.id }
        val bubbles = labels.filter { it.visible }.mapNotNull { label ->
            val depth = byId[label.itemId]?.burialDepthMm ?: return@mapNotNull null
            DepthBubble(label.itemId, "埋深 ${"%.2f".format(depth / 1000.0)} m", label.screenX, label.screenY)
        }
        _ui.update { it.copy(depthBubbles = bubbles) }
    }

    // ---- 叠加与导航 ----

    fun toggleInspectionMarkers() {
        _ui.update { it.copy(inspectionMarkersVisible = !it.inspectionMarkersVisible) }
        refreshOverlay()
    }

    /** 按节点依次切换导航目标，显示到目标的水平距离。 */
    fun cycleNavTarget() {
        if (nodes.isEmpty()) {
            _ui.update { it.copy(opMessage = "该区域没有可导航的节点") }
            return
        }
        navTargetIndex = (navTargetIndex + 1) % nodes.size
        val node = nodes[navTargetIndex]
        val t = transform
        val camera = lastCameraPose
        val distance = if (t != null && camera != null) {
            val target = t.toWorld(node.planXmm, node.planYmm)
            " · ${"%.1f".format(hypot((target.x - camera.position.x).toDouble(), (target.z - camera.position.z).toDouble()))} m"
        } else {
            " · 未对齐，无法测距"
        }
        _ui.update { it.copy(navTargetText = "导航目标：${node.name}$distance") }
    }

    private fun refreshOverlay() {
        val t = transform ?: return
        val items = ArrayList<OverlayItem>()
        val labels = ArrayList<OverlayLabel>()
        for (segment in segments) {
            val depth = (segment.burialDepthMm ?: 0) / -1000f
            val points = segment.planPolyline.filter { it.size >= 2 }.map { t.toWorld(it[0], it[1], depth) }
            if (points.size < 2) continue
            items += OverlayItem(segment.id, OverlayKind.TUBE, points, radiusM = (segment.diameterMm ?: 100) / 2000f)
            labels += OverlayLabel(segment.id, segment.name, points[points.size / 2])
        }
        for (node in nodes) {
            val p = t.toWorld(node.planXmm, node.planYmm)
            items += OverlayItem(node.id, OverlayKind.PIN, listOf(p), colorArgb = 0xCCFF9800.toInt())
            labels += OverlayLabel(node.id, node.name, p)
        }
        if (_ui.value.inspectionMarkersVisible) {
            for (point in inspectionPoints) {
                val x = point.planXmm ?: continue
                val y = point.planYmm ?: continue
                items += OverlayItem(point.id, OverlayKind.MARKER, listOf(t.toWorld(x, y)), colorArgb = 0xCCE53935.toInt())
            }
        }
        arRuntime.setOverlay(items, labels)
    }

    // ---- 打点 ----

    /** 在当前相机位置记录巡检点与缺陷；已对齐时附图纸坐标。 */
    fun markDefect(category: DefectCategory, severity: Severity, description: String) {
        val current = area ?: run {
            _ui.update { it.copy(opMessage = "未找到管线区域，无法标记") }
            return
        }
        val pose = lastCameraPose ?: run {
            _ui.update { it.copy(opMessage = "跟踪未就绪，无法标记") }
            return
        }
        val plan = transform?.toPlanMm(pose.position)
        viewModelScope.launch {
            val result = recordInspectionWithDefectUseCase.record(
                areaId = current.id,
                poseJson = json.encodeToString(Pose.serializer(), pose),
                planXmm = plan?.first,
                planYmm = plan?.second,
                defect = RecordInspectionWithDefectUseCase.DefectInput(
                    category = category,
                    severity = severity,
                    description = description.ifBlank { DisplayNames.defectCategory(category) },
                    distanceMm = _ui.value.distanceMm,
                ),
            )
            when (result) {
                is Outcome.Ok -> {
                    inspectionPoints = listOf(result.value.point) + inspectionPoints
                    _ui.update {
                        it.copy(
                            inspectionMarkerCount = inspectionPoints.size,
                            opMessage = "已记录巡检点：${DisplayNames.defectCategory(category)} · ${DisplayNames.severity(severity)}",
                        )
                    }
                    refreshOverlay()
                }
                is Outcome.Failure -> _ui.update { it.copy(opMessage = "记录失败：${result.reason.detail ?: result.reason.code}") }
            }
        }
    }

    fun clearMessage() = _ui.update { it.copy(opMessage = null) }

    /** 跟踪状态 → 文案。 */
    suspend fun trackingText(state: TrackingState, reason: TrackingFailureReason): String = when (state) {
        TrackingState.TRACKING -> "跟踪正常"
        TrackingState.STOPPED -> "跟踪已停止"
        TrackingState.PAUSED -> when (reason) {
            TrackingFailureReason.INSUFFICIENT_LIGHT -> "跟踪暂停：光线不足"
            TrackingFailureReason.EXCESSIVE_MOTION -> "跟踪暂停：移动过快"
            TrackingFailureReason.INSUFFICIENT_FEATURES -> "跟踪暂停：画面缺少纹理"
            TrackingFailureReason.CAMERA_UNAVAILABLE -> "跟踪暂停：相机不可用"
            else -> "跟踪暂停：请缓慢移动设备"
        }
    }

    override fun onCleared() {
        stopIns()
        trajectoryRecorder.stop()
        // 会话销毁（含待写锚点的落盘）放在 appScope，页面退出后仍会完成。
        appScope.launch { runCatching { arRuntime.destroy() } }
    }
}
