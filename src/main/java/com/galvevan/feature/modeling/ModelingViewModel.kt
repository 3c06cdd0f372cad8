/*
 * Holds the state for a field modeling screen and exposes it as read-only state flows for the UI.
 * On construction it subscribes to the optional RTK session engine, the scene camera controller
 * and the optional AR runtime's placement events. Each subscription passes its emissions to a
 * handler object that receives this view model. It then loads segments and the scene base. The
 * mutable UI state, walk points, job handles, canvas size and scene items are shared among those
 * handlers and the view model's own methods.
 */
package com.galvevan.feature.modeling

import android.opengl.GLSurfaceView
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayKind
import com.galvevan.core.ar.api.PlacementEvent
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.math.Vec2
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.common.valueOrNull
import com.galvevan.core.device.RtkChannelState
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SessionState
import com.galvevan.core.domain.calibration.CalibrationApplier
import com.galvevan.core.domain.calibration.CalibrationRecord
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PassThroughTransactionRunner
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.JunctionSource
import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.exchange.EntityIds
import com.galvevan.core.domain.exchange.PipelineExchangeV2Parser
import com.galvevan.core.domain.field.FixTier
import com.galvevan.core.domain.field.SignalQuality
import com.galvevan.core.domain.field.SignalSnapshot
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.ArEditMode
import com.galvevan.core.domain.modeling.ArPlacement
import com.galvevan.core.domain.modeling.ArTapOutcome
import com.galvevan.core.domain.modeling.AttributeChangePayload
import com.galvevan.core.domain.modeling.AttributeEditLogic
import com.galvevan.core.domain.modeling.BranchingLogic
import com.galvevan.core.domain.modeling.ControlPointConfig
import com.galvevan.core.domain.modeling.DraftState
import com.galvevan.core.domain.modeling.EndpointLinkPayload
import com.galvevan.core.domain.modeling.EndpointRef
import com.galvevan.core.domain.modeling.GeometryChangePayload
import com.galvevan.core.domain.modeling.ModelingArEdit
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.modeling.ModelingFit
import com.galvevan.core.domain.modeling.ModelingNudge
import com.galvevan.core.domain.modeling.ModelingValidationConfig
import com.galvevan.core.domain.modeling.ModelingValidator
import com.galvevan.core.domain.modeling.NudgeAxis
import com.galvevan.core.domain.modeling.SnapCandidate
import com.galvevan.core.domain.modeling.SnapKind
import com.galvevan.core.domain.modeling.ValidationIssue
import com.galvevan.core.domain.modeling.ValidationSeverity
import com.galvevan.core.domain.modeling.defaultNodeName
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.TopologyPolylineAssembler
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.ElevationModelParser
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneDataset
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.mergeEditedGeometry
import com.galvevan.core.domain.topology.ScenePoint
import com.galvevan.core.domain.topology.applyRoomGeometry
import com.galvevan.core.domain.topology.buildLedgerTopology
import com.galvevan.core.gl.PreviewCameraController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ModelingViewModel(
    private val areaRepository: AreaRepository,
    internal val pipelineRepository: PipelineRepository,
    internal val junctionRepository: JunctionRepository,
    /** 修改记录仓库 */
    internal val changeLogRepository: ChangeLogRepository,
    /** 事务边界；默认 pass-through。 */
    private val transactionRunner: TransactionRunner = PassThroughTransactionRunner,
    /** 可选注入；非空时订阅其会话状态。默认 null。 */
    private val rtkSessionEngine: RtkSessionEngine? = null,
    /** 待建模的初始管段 id */
    private val initialSegmentId: String? = null,
    /** 同上：初始管段展示名 */
    private val initialSegmentName: String? = null,
    /** 几何桥接，可注入替换（默认 DefaultGeoBridge） */
    internal val geoBridge: GeoBridge = DefaultGeoBridge(),
    /** 台账仓库；默认 null */
    private val ledgerRepository: LedgerRepository? = null,
    /** 地理资产文本读取（挂起）；默认 null */
    private val geoAssetReader: (suspend () -> String)? = null,
    /** 标高资产文本读取（挂起）；默认 null */
    private val elevationAssetReader: (suspend () -> String?)? = null,
    /** AR 运行时；null 时不订阅放置事件 */
    private val arRuntime: ArRuntime? = null,
    /** 现场校准记录；用于构造 calibrationApplier */
    calibrationRecord: CalibrationRecord? = null,
    /** 注入时钟；默认墙钟 */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** id 生成器；默认随机 UUID */
    internal val idFactory: () -> String = { UUID.randomUUID().toString() },
    /** 修改记录上限，默认 50 */
    private val changeLimit: Int = 50,
    /** 协程作用域注入；null 时用 viewModelScope */
    private val scope: CoroutineScope? = null,
) : ViewModel() {

    // This is a getter, so it is read again on every access. An injected scope always takes
    // precedence over viewModelScope, which lets callers control when all launched work ends.
    private val workScope: CoroutineScope get() = scope ?: viewModelScope

    // The applier is built once at construction, and the record is passed through even when it is
    // null.
    internal val calibrationApplier = CalibrationApplier(calibrationRecord)

    // This is the single mutable source of UI state; outside code sees it only through the
    // read-only state flow.
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // The published trail is kept apart from the mutable walkPoints buffer, so collectors only
    // ever receive list values.
    internal val _walkTrail = MutableStateFlow<List<PlanPoint>>(emptyList())
    val walkTrail: StateFlow<List<PlanPoint>> = _walkTrail.asStateFlow()
    internal val walkPoints = mutableListOf<PlanPoint>()
    /** 采样协程 */
    private var samplingJob: Job? = null
    /** 行走定位协程 */
    private var walkJob: Job? = null

    /** 场景地理原点 */
    private var sceneGeoOrigin: GeoOrigin? = null

    /** 场景相机控制器；其 current 为相机状态流 */
    private val sceneController = PreviewCameraController(DEFAULT_SCENE_CAMERA)
    // Canvas width and height start at zero until they are assigned.
    private var canvasWidth = 0.0
    private var canvasHeight = 0.0
    /** 场景宽高比；默认 1.0 */
    private var sceneAspect = 1.0
    /** 场景基底项，初始为空 */
    private var baseSceneItems: List<SceneItem> = emptyList()

    // The flow subscriptions are launched before the two loads at the end, so loaded results can
    // already reach the collectors.
    init {
        // 注入 RTK 引擎时订阅其会话状态
        if (rtkSessionEngine != null) {
            workScope.launch {
                // Collection lasts until workScope is cancelled, because a state flow never
                // completes on its own.
                rtkSessionEngine.state.collect(SessionStateUpdater(this@ModelingViewModel))
            }
        }
        // 订阅场景相机状态
        workScope.launch {
            sceneController.current.collect(CameraStateUpdater(this@ModelingViewModel))
        }
        // 注入 AR 运行时：先置状态标记，再订阅放置事件
        if (arRuntime != null) {
            // The flag is set synchronously, before collection starts, so the first state the UI
            // reads already shows it whenever an AR runtime is injected.
            _state.update { it.copy(arAvailable = true) }
            workScope.launch {
                arRuntime.placementEvents.collect(PlacementEventHandler(this@ModelingViewModel))
            }
        }
        // Loading comes last in init, after all subscriptions have been set up.
        loadSegments()
        loadSceneBase()
    }

    fun loadSegments() {
        workScope.launch {
            _state.update { it.copy(loading = true) }
            // Only the first listed area is used; if listing fails or returns nothing, segments
            // and nodes stay empty and the summary becomes an empty string.
            val areas = runCatching { areaRepository.list() }.getOrDefault(emptyList())
            val area = areas.firstOrNull()
            val segs = if (area != null) runCatching {
                pipelineRepository.segmentsOf(area.id)
            }.getOrDefault(emptyList()) else emptyList()
            val nds = if (area != null) runCatching { pipelineRepository.nodesOf(area.id) }.getOrDefault(emptyList()) else emptyList()
            val options = segs.map { s ->
                val pts = ModelingLogic.rowsToPoints(s.planPolyline)
                SegmentOption(
                    id = s.id,
                    name = s.name,
                    medium = s.medium,
                    lengthM = ModelingLogic.polylineLengthMm(pts) / 1000.0,
                    corrected = s.revision > 0,
                    zeroLength = ModelingLogic.isZeroLength(pts),
                )
            }
            val sorted = sortSegmentOptions(options)
            // The topology is loaded before the single state write, so segments, nodes and
            // topology appear in the state together.
            val topologyData = loadTopology()
            _state.update {
                it.copy(
                    loading = false,
                    segments = sorted,
                    nodes = nds,
                    topology = topologyData,
                    topologyOriginMm = topologyData?.let { topologyOriginMm() },
                    areaName = area?.name.orEmpty(),
                )
            }
            val targetId = initialSegmentId
            val targetName = initialSegmentName
            // With neither an initial id nor an initial name, nothing is selected and no error is
            // set.
            if (targetId.isNullOrBlank() && targetName.isNullOrBlank()) return@launch
            // Resolution runs against the sorted list, and several segments with the same name
            // produce an error with the match count instead of a selection.
            when (val resolved = ModelingLogic.resolveSegment(sorted, targetId, targetName)) {
                is ModelingLogic.SegmentResolution.Found -> selectSegment(resolved.option.id)
                is ModelingLogic.SegmentResolution.Ambiguous -> _state.update {
                    it.copy(message = "存在 ${resolved.count} 个同名管段「${resolved.name}」，请从列表选择")
                }
                is ModelingLogic.SegmentResolution.NotFound -> _state.update {
                    it.copy(message = "未找到管段「${resolved.query}」，请从列表选择")
                }
            }
        }
    }

    /**
     * 由台账经 [buildLedgerTopology] 构建拓扑，并叠加全部管段的房间几何。
     * 无台账仓库、台账为空或构建失败 → `null`（场景不画拓扑）。
     */
    private suspend fun loadTopology(): TopologyViewData? {
        val repo = ledgerRepository ?: return null
        val rows = runCatching { repo.list() }.getOrDefault(emptyList())
        if (rows.isEmpty()) return null
        // A failure here does not abort the build, because room geometry is then applied with an
        // empty segment list.
        val segs = runCatching { pipelineRepository.allSegments() }.getOrDefault(emptyList())
        return runCatching {
            applyRoomGeometry(TopologyViewData.from(buildLedgerTopology(rows)), segs, geoBridge)
        }.getOrNull()
    }

    /**
     * Returns null if the conversion throws, and that leaves the topology points empty.
     */
    private fun topologyOriginMm(): PlanPoint? {
        // Topology Scene coordinates are metres relative to this fixed map centre; Scene +Z points south.
        return runCatching { geoBridge.wgs84ToPlan(TOPOLOGY_MAP_CENTER_LAT, TOPOLOGY_MAP_CENTER_LNG, 0.0) }.getOrNull()
    }

    /**
     * Flattens the assembled topology polylines first and the room outlines second into one
     * plan-coordinate list, and returns empty while either the topology or its origin is missing.
     */
    private fun topologyPointsMm(): List<PlanPoint> {
        val topo = _state.value.topology ?: return emptyList()
        val origin = _state.value.topologyOriginMm ?: return emptyList()
        val out = ArrayList<PlanPoint>()
        TopologyPolylineAssembler.assemble(topo.segments).forEach { line ->
            addPlanPoints(out, origin, line.points)
        }
        topo.roomPolylines.forEach { line ->
            addPlanPoints(out, origin, line.points)
        }
        return out
    }

    /**
     * Scene metres become millimetres offset from the origin, and z is subtracted from y because
     * scene +Z points south. For example, origin (1000, 2000) with p.x = 1.5 and p.z = 0.25 gives
     * (2500, 1750), and the height is always 0.
     */
    private fun addPlanPoints(out: ArrayList<PlanPoint>, origin: PlanPoint, points: List<ScenePoint>) {
        points.forEach { p ->
            out.add(
                PlanPoint(
                    origin.xMm + ((p.x * 1000.0).roundToLong()),
                    origin.yMm - ((p.z * 1000.0).roundToLong()),
                    0L,
                ),
            )
        }
    }

    /**
     * Only stores the filter text; the segment list and its order are left unchanged.
     */
    fun setFilter(text: String) = _state.update { it.copy(filter = text) }


    /** Opens a draft for the chosen segment. */
    fun selectSegment(segmentId: String) {
        workScope.launch {
            // A thrown exception and a null result both produce the same not-found error, and the
            // rest of the state is left unchanged.
            val segment = runCatching { pipelineRepository.segmentById(segmentId) }.getOrNull()
            if (segment == null) {
                _state.update { it.copy(message = "未找到管段 $segmentId") }
                return@launch
            }
            // A Failure ends the selection here, reporting the reason's detail, or its code when
            // the detail is null.
            val draft = when (val created = ModelingDraft.of(segment.id, ModelingLogic.rowsToPoints(segment.planPolyline))) {
                is Outcome.Ok -> created.value
                is Outcome.Failure -> {
                    _state.update { it.copy(message = "无法发起纠偏：${created.reason.detail ?: created.reason.code}") }
                    return@launch
                }
            }
            // These load only after the draft succeeds, and their failures yield empty lists
            // rather than an error.
            val junctions = loadJunctions(segment)
            val changes = loadChanges(segment.id)
            // Nodes carry over from the previous state and are not reloaded.
            val nodes = _state.value.nodes
            val attributes = buildAttributeForm(segment, nodes)
            samplingJob?.cancel(); samplingJob = null
            walkJob?.cancel(); walkJob = null; walkPoints.clear()
            _walkTrail.value = emptyList()
            arRuntime?.clearOverlay()
            _state.update {
                // Resets the view to zoom 1 with no pan and a null baseTransform, so refit
                // computes a fresh fit. It also drops selection, sampling and measurement fields
                // left from any earlier segment.
                it.copy(
                    segmentId = segment.id, segmentName = segment.name, segment = segment,
                    draft = draft, junctions = junctions, changes = changes, nodes = nodes,
                    attribute = attributes,
                    zoom = 1.0, panX = 0.0, panY = 0.0, baseTransform = null,
                    selectedIndex = null,
                    sampled = null,
                    samplingAction = SamplingAction.RESET,
                    addTarget = AddTarget.INTERIOR, sampling = null,
                    walking = false, branch = null,
                    message = null,
                )
            }
            // refit reads the draft from state, so it must run after the update above.
            refit()
            refreshScene(fit = true)
        }
    }

    private suspend fun loadJunctions(segment: PipelineSegment): List<SegmentJunction> =
        runCatching {
            // Loads every junction in the segment's area and keeps only those whose host is this
            // segment.
            junctionRepository.listOfArea(segment.areaId).filter { it.hostSegmentId == segment.id }
        }.getOrDefault(emptyList())

    /** The geometry change records of [segmentId], capped at [changeLimit], as display rows. */
    private suspend fun loadChanges(segmentId: String): List<ChangeRow> =
        runCatching { changeLogRepository.changesOf(segmentId) }
            .getOrDefault(emptyList())
            .take(changeLimit)
            .map { record -> record.toRow() }

    /** Back to the segment chooser. */
    fun returnToSegmentChooser() {
        samplingJob?.cancel(); samplingJob = null
        walkJob?.cancel(); walkJob = null; walkPoints.clear(); _walkTrail.value = emptyList()
        arRuntime?.clearOverlay()
        _state.update {
            it.copy(
                segmentId = null, segmentName = "", segment = null, draft = null, junctions = emptyList(),
                changes = emptyList(), attribute = null,
                selectedIndex = null,
                samplingAction = SamplingAction.RESET,
                addTarget = AddTarget.INTERIOR, walking = false, sampling = null,
                sampled = null,
                message = "请选择要纠偏的管段",
            )
        }
    }

    fun discardDraft() {
        // With no draft, nothing happens and the screen stays on the segment. Otherwise the
        // discarded draft is set only briefly, since returnToSegmentChooser then clears it.
        val draft = _state.value.draft ?: return
        _state.update { it.copy(draft = draft.discard()) }
        returnToSegmentChooser()
    }

    fun onViewportChanged(width: Int, height: Int) {
        // Zero or negative sizes are ignored, so the last valid canvas size is kept.
        if (width > 0 && height > 0) {
            canvasWidth = width.toDouble()
            canvasHeight = height.toDouble()
            // Refits only when no fit exists yet, so a later resize keeps the current fit until
            // fitAll runs.
            if (_state.value.baseTransform == null) {
                refit()
            }
        }
    }

    fun fitAll() {
        _state.update { it.copy(zoom = 1.0, panX = 0.0, panY = 0.0) }
        refit()
    }

    /** Fits the base transform to the draft geometry plus the topology points. */
    private fun refit() {
        val draft = _state.value.draft ?: return
        if (canvasWidth <= 0.0 || canvasHeight <= 0.0) {
            return
        }
        // The fit covers the draft geometry plus topologyPointsMm(), so both stay in view.
        val transform = PlanViewTransform.fit(draft.geometry + topologyPointsMm(), canvasWidth, canvasHeight)
        _state.update { it.copy(baseTransform = transform) }
    }

    fun onPan(dxPx: Double, dyPx: Double) {
        _state.update { it.copy(panX = it.panX + dxPx, panY = it.panY + dyPx) }
    }

    fun onZoom(factor: Double, focalX: Double, focalY: Double) {
        // Rejects zero, negative, infinite and NaN factors.
        if (factor <= 0.0 || factor.isInfinite() || factor.isNaN()) {
            return
        }
        val current = _state.value
        val base = current.baseTransform ?: return
        // The zoom is clamped to 0.2–40, so zoom 30 with factor 2 becomes 40, giving a ratio of
        // 4/3 rather than 2.
        val zoom = (current.zoom * factor).coerceIn(0.2, 40.0)
        val ratio = zoom / current.zoom
        // Keep the focal point fixed on screen while zooming.
        val panX = focalX - base.offsetX - (focalX - base.offsetX - current.panX) * ratio
        val panY = focalY - base.offsetY - (focalY - base.offsetY - current.panY) * ratio
        _state.update { it.copy(zoom = zoom, panX = panX, panY = panY) }
    }

    /** The live viewport transform: the base transform with zoom and pan applied. */
    fun effectiveTransform(): PlanViewTransform? {
        val current = _state.value
        val base = current.baseTransform ?: return null
        // Screen x = base.scale·zoom·x + base.offsetX + panX, and likewise for y.
        return PlanViewTransform(
            base.scale * current.zoom,
            base.offsetX + current.panX,
            base.offsetY + current.panY,
        )
    }
    /** 切换视图模式；从 AR 回到平面图时暂停 AR 会话。 */
    fun setViewMode(mode: ModelingViewMode) {
        // Returning early on the same mode avoids refitting the scene or pausing AR again.
        if (_state.value.viewMode == mode) return
        // This is read before the update, because afterwards viewMode already holds the new mode.
        val wasAr = _state.value.viewMode == ModelingViewMode.AR
        _state.update { it.copy(viewMode = mode) }
        when (mode) {
            // 切往 3D 时刷新场景并适配相机。
            ModelingViewMode.SCENE -> refreshScene(fit = true)
            // The AR session is paused only on a direct move from AR to PLAN; going from AR to
            // SCENE leaves it alone.
            ModelingViewMode.PLAN -> if (wasAr) pauseArSession()
            ModelingViewMode.AR -> refreshArOverlay()
        }
    }

    /** 场景画布视口（宽/高）变更 → 设宽高比；仅 SCENE 模式下重新适配。 */
    fun onSceneViewportChanged(width: Int, height: Int) {
        // A zero or negative size is ignored, which avoids dividing by zero and keeps the previous
        // aspect.
        if (width <= 0 || height <= 0) return
        sceneAspect = width.toDouble() / height.toDouble()
        // In other modes the new aspect is only stored, to be used by the next fit.
        if (_state.value.viewMode == ModelingViewMode.SCENE) sceneFit()
    }

    // ---- 3D 场景相机 ----

    /** 依场景包围盒适配相机。 */
    fun sceneFit() {
        // Does nothing until refreshScene has produced bounds.
        val bounds = _state.value.sceneBounds ?: return
        // The fit starts from the camera held in state and pushes the result into the controller
        // that the gestures then move.
        sceneController.set(_state.value.sceneCamera.fit(bounds, sceneAspect))
    }

    /** 手势：旋转（dxPx/dyPx 屏幕像素位移）。 */
    fun onSceneRotate(dxPx: Double, dyPx: Double): PreviewCamera {
        // The gesture methods return the controller's updated camera for rendering; they do not
        // write to _state.
        return sceneController.rotate(dxPx, dyPx)
    }

    /** 手势：捏合缩放。 */
    fun onSceneZoom(factor: Double): PreviewCamera {
        return sceneController.zoom(factor)
    }

    /** 手势：平移（dxPx/dyPx 屏幕像素，viewportW/H 视口尺寸）。 */
    fun onScenePan(dxPx: Double, dyPx: Double, viewportW: Double, viewportH: Double): PreviewCamera {
        return sceneController.pan(dxPx, dyPx, viewportW, viewportH)
    }

    // ---- 3D 场景：基座 + 草图覆盖 ----

    /**
     * 基座 3D 项 + 当前草图覆盖 → 归一到本地坐标后合并，更新场景项与包围盒；
     * [fit] 为真时重新适配相机。
     */
    private fun refreshScene(fit: Boolean) {
        val draft = _state.value.draft
        val overlay = if (draft != null) {
            // Takes the first base TUBE item whose segmentName matches the current segment; it is
            // null before the base loads or when no item matches.
            val basePoints = baseSceneItems.firstOrNull { it.kind == SceneKind.TUBE && it.meta?.segmentName == _state.value.segmentName }?.points
            ModelingScene.build(
                geometry = draft.geometry,
                junctions = _state.value.junctions,
                burialDepthMm = _state.value.segment?.burialDepthMm?.toLong(),
                diameterMm = _state.value.segment?.diameterMm,
                origin = sceneGeoOrigin,
                ySource = basePoints,
            )
        } else ModelingScene.Overlay(emptyList(), null)
        val geo = sceneGeoOrigin
        val rawCombined = baseSceneItems + overlay.items
        // These bounds are taken from items that are not yet normalized and are used only in the
        // log line.
        val rawBounds = if (rawCombined.isNotEmpty()) ModelingScene.boundsOf(rawCombined) else null
        // Both inputs are normalized with the same origin, so they share one frame before merging.
        val merged = mergeModelingScene(
            assetItems = normalizeModelingSceneToLocal(baseSceneItems, geo),
            draftOverlay = overlay.copy(items = normalizeModelingSceneToLocal(overlay.items, geo)),
        )
        logScene("modeling scene merge: items=${merged.items.size} origin=$geo rawBounds=$rawBounds mergedBounds=${merged.bounds}")
        _state.update { it.copy(sceneItems = merged.items, sceneBounds = merged.bounds) }
        // The fit runs after the state update, so sceneFit reads the new bounds.
        if (fit) sceneFit()
    }

    /**
     * 后台载入 3D 基座：读取并解析交换文件，合入已编辑的段，可选叠加高程后构建地理场景；
     * 任一步失败则仅保留草图。
     */
    private fun loadSceneBase() {
        val reader = geoAssetReader
        if (reader == null) {
            logScene("modeling scene: fallback=draft-only reason=no-asset-reader")
            // Without a reader the scene stays draft-only and the reason is shown to the user.
            _state.update { it.copy(message = "3D 基座不可用：未注入资产读取器") }
            return
        }
        workScope.launch {
            // The read runs on IO, and a failure sets a message and stops the load.
            val text = runCatching { withContext(Dispatchers.IO) { reader() } }.getOrElse { error ->
                logScene("modeling scene: fallback=draft-only reason=read failed: ${error.message}")
                _state.update { it.copy(message = "3D 基座不可用：读取资产失败 ${error.message}") }
                return@launch
            }
            val exchange = when (val parsed = PipelineExchangeV2Parser().parse(text)) {
                is Outcome.Ok -> parsed.value
                is Outcome.Failure -> {
                    // A parse failure is only logged and does not set a user message.
                    logScene("modeling scene: fallback=draft-only reason=parse ${parsed.reason.code}")
                    return@launch
                }
            }
            // If the repository fails, there are treated as being no edited segments, so the base
            // still loads unedited.
            val edited = runCatching { pipelineRepository.allSegments() }.getOrElse { emptyList() }
            val dataset = SceneDataset.from(exchange)
            val merge = mergeEditedGeometry(dataset.segments, edited)
            // A failure to read or parse elevation gives null, and the scene is built without
            // terrain.
            val elevation: ElevationModel? = elevationAssetReader?.let { readElevation ->
                runCatching { readElevation() }.getOrNull()?.let { ElevationModelParser().parse(it).valueOrNull() }
            }
            val scene = runCatching {
                withContext(Dispatchers.Default) {
                    // The scene is built on the Default dispatcher, which keeps the computation
                    // off the main thread.
                    buildGeoScene(dataset, merge, this@ModelingViewModel, elevation)
                }
            }.getOrElse { error ->
                logScene("modeling scene: fallback=draft-only reason=build failed: ${error.message}")
                return@launch
            }
            // The fields are assigned only after a successful build, so a failed load leaves the
            // previous base unchanged.
            baseSceneItems = scene.scene.items
            sceneGeoOrigin = scene.origin
            _state.update { it.copy(sceneGeoOrigin = scene.origin) }
            logScene("modeling scene: asset=${baseSceneItems.size} replaced=${merge.replaced} geo=${scene.isGeo} terrain=${scene.terrainBoundsM != null}")
            _state.update {
                it.copy(
                    message = "3D 基座：${baseSceneItems.size} 件 / 替换 ${merge.replaced} 段 / geo=${scene.isGeo} / terrain=${scene.terrainBoundsM != null}",
                )
            }
            // The camera is refitted only if the SCENE view is showing when the load finishes.
            refreshScene(fit = _state.value.viewMode == ModelingViewMode.SCENE)
        }
    }


    private fun logScene(message: String) {
        // runCatching means a throwing Log call cannot break the caller, including the walk
        // collector.
        runCatching { Log.i("ModelingScene", message) }
    }

    fun setMode(mode: ModelingMode) = _state.update { it.copy(mode = mode) }
    fun setTab(tab: ModelingTab) = _state.update { it.copy(tab = tab) }

    // ---- 顶点手柄 ----

    fun selectHandle(index: Int) {
        val d = _state.value.draft ?: return
        // An out-of-range index is ignored silently, with no error set.
        if (index !in 0 until d.pointCount) return
        // With 5 points, index 0 maps to START, 4 to END and 2 to INTERIOR. With a single point,
        // index 0 matches the first branch and maps to START.
        val target = when (index) {
            0 -> AddTarget.START
            d.pointCount - 1 -> AddTarget.END
            else -> AddTarget.INTERIOR
        }
        // Selecting a handle also retargets additions, so a later insertAtScreen extends from that
        // end or inserts in the middle.
        _state.update { it.copy(selectedIndex = index, addTarget = target, message = null) }
        refreshArOverlay()
    }

    fun clearHandleSelection() {
        _state.update { it.copy(selectedIndex = null) }
        refreshArOverlay()
    }

    fun toggleAddVertex() = _state.update { it.copy(addVertexArmed = !it.addVertexArmed, message = null) }

    fun setAddTarget(target: AddTarget) = _state.update { it.copy(addTarget = target, message = null) }

    /** 拖动手柄：屏幕坐标 → 平面毫米。 */
    fun dragHandle(index: Int, screenX: Double, screenY: Double) {
        val d = _state.value.draft ?: return
        // Without both a draft and a transform the drag is dropped.
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        dragHandleToPlan(index, mm, d)
    }

    /** 拖动手柄：已知平面毫米。 */
    fun dragHandleToPlan(index: Int, pointMm: PlanPoint) {
        val d = _state.value.draft ?: return
        dragHandleToPlan(index, pointMm, d)
    }

    private fun dragHandleToPlan(index: Int, pointMm: PlanPoint, d: ModelingDraft) {
        if (index !in 0 until d.pointCount) return
        // Endpoints go through resetEndpoints and only interior vertices through moveVertex.
        val isEndpoint = index == 0 || index == d.pointCount - 1
        val outcome = when {
            index == 0 -> d.resetEndpoints(start = pointMm)
            index == d.pointCount - 1 -> d.resetEndpoints(end = pointMm)
            else -> d.moveVertex(index, pointMm)
        }
        if (isEndpoint) {
            // The notice is set before the outcome is applied, so it stays true even when the
            // endpoint reset fails.
            _state.update { it.copy(manualEndpointEdit = true) }
        }
        applyDraftOutcome(outcome, "该手柄不可移动")
    }

    /** 按当前追加目标：中段插点 / 首尾延伸。 */
    fun insertAtScreen(screenX: Double, screenY: Double) {
        when (_state.value.addTarget) {
            AddTarget.INTERIOR -> insertVertexAtScreen(screenX, screenY)
            AddTarget.START -> extendEndpointAtScreen(Endpoint.START, screenX, screenY)
            AddTarget.END -> extendEndpointAtScreen(Endpoint.END, screenX, screenY)
        }
    }

    private fun insertVertexAtScreen(screenX: Double, screenY: Double) {
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        insertVertexAtPlan(mm)
    }

    fun insertVertexAtPlan(pointMm: PlanPoint) {
        val d = _state.value.draft ?: return
        // The insert position comes from the current geometry. The draft then decides whether that
        // index is allowed.
        val idx = ModelingLogic.nearestInsertIndex(d.geometry, pointMm)
        applyDraftOutcome(d.insertVertex(idx, pointMm), "该位置不能插入顶点")
    }

    fun extendEndpointAtScreen(endpoint: Endpoint, screenX: Double, screenY: Double) {
        val d = _state.value.draft ?: return
        val t = effectiveTransform() ?: return
        val mm = screenToPlan(t, screenX, screenY)
        applyDraftOutcome(d.extendEndpoint(endpoint.toRef(), mm), "该位置不能延展端点")
    }

    fun deleteSelectedVertex() {
        val d = _state.value.draft ?: return
        val idx = _state.value.selectedIndex ?: return
        // With no selected handle nothing happens. The draft decides whether the index may be
        // removed.
        applyDraftOutcome(d.removeVertex(idx), "端点不可删除")
    }

    fun undo() {
        val d = _state.value.draft ?: return
        applyDraftOutcome(d.undo(), "无可撤销操作")
    }

    fun redo() {
        val d = _state.value.draft ?: return
        applyDraftOutcome(d.redo(), "无可重做操作")
    }

    /**
     * The fallback text is shown only when the failure reason carries no detail.
     */
    private fun applyDraftOutcome(outcome: Outcome<ModelingDraft>, fallback: String) {
        when (outcome) {
            is Outcome.Ok -> {
                // The selection is clamped to the new range. For example, index 4 with a new
                // 3-point draft becomes 2, and a draft with no points clamps to 0. Any edit also
                // drops validation results and the saved flag, so the draft must be validated
                // again.
                _state.update {
                    it.copy(
                        draft = outcome.value,
                        selectedIndex = it.selectedIndex?.coerceIn(0, (outcome.value.pointCount - 1).coerceAtLeast(0)),
                        issues = emptyList(),
                        validationRun = false,
                        draftSaved = false,
                        message = null,
                    )
                }
                // Both refreshes run after the state update, so they read the new draft.
                refreshScene(fit = false)
                refreshArOverlay()
            }
            is Outcome.Failure -> _state.update { it.copy(message = outcome.reason.detail ?: fallback) }
        }
    }

    /**
     * Rounds to the nearest millimetre (1234.5 becomes 1235) and fixes the third coordinate at 0.
     */
    private fun screenToPlan(t: PlanViewTransform, screenX: Double, screenY: Double) = PlanPoint(
        Math.round(t.planX(screenX)),
        Math.round(t.planY(screenY)),
        0L,
    )

    // ---- 走点采集与拟合 ----

    fun setControlPointSpacing(minSpacingM: Double) = _state.update {
        it.copy(controlConfig = it.controlConfig.copy(minSpacingM = minSpacingM))
    }

    fun setTurnAngle(turnAngleDeg: Double) = _state.update {
        it.copy(controlConfig = it.controlConfig.copy(turnAngleDeg = turnAngleDeg))
    }

    fun setFitTolerance(toleranceM: Double) = _state.update { it.copy(fitToleranceM = toleranceM) }

    /**
     * The call is ignored when there is no draft or a walk is already running.
     */
    fun startWalk() {
        if (_state.value.draft == null) return
        if (_state.value.walking) return
        val engine = rtkSessionEngine
        if (engine == null) {
            _state.update { it.copy(message = "RTK 会话未接入，无法走点采集") }
            return
        }
        walkPoints.clear()
        _walkTrail.value = emptyList()
        _state.update { it.copy(walking = true, message = "走点采集中：按控制点间距/拐点自动增点") }
        walkJob = workScope.launch { startWalkTask(engine) }
    }

    /**
     * 走点增点门闸：首点恒接受；其余交由 ModelingFit.shouldInsertControlPoint 按控制点配置判定。
     */
    internal fun acceptControlPoint(p: PlanPoint): Boolean {
        val cfg = _state.value.controlConfig
        // The first point is always accepted. For later points the second-to-last point is passed
        // as prev, which is null while only one point exists.
        val last = walkPoints.lastOrNull() ?: return true
        val prev = walkPoints.dropLast(1).lastOrNull()
        return ModelingFit.shouldInsertControlPoint(last, p, cfg, prev)
    }

    private fun protectEndpoints(fitted: List<PlanPoint>, start: PlanPoint, end: PlanPoint): List<PlanPoint> {
        // If the fit has fewer than 2 points, the result is just the two endpoints.
        if (fitted.size < 2) return listOf(start, end)
        val out = fitted.toMutableList()
        // Fitted points [a, b, c, d] become [start, b, c, end], so the draft's current endpoints
        // survive the fit.
        out[0] = start
        out[out.lastIndex] = end
        return out
    }

    fun stopWalk() {
        if (!_state.value.walking) return
        // Collection is stopped before the buffer is copied and cleared.
        walkJob?.cancel()
        walkJob = null
        val raw = walkPoints.toList()
        walkPoints.clear()
        _walkTrail.value = emptyList()
        val d = _state.value.draft
        _state.update { it.copy(walking = false) }
        // When fewer than 2 points were collected, walking is already off, the draft is unchanged
        // and only an error is shown.
        if (d == null || raw.size < 2) {
            _state.update { it.copy(message = "走点采集点不足，未生成折线") }
            return
        }
        // The tolerance is read when the walk stops, not when it starts.
        val fitted = ModelingFit.fitPolyline(raw, _state.value.fitToleranceM)
        // 拟合结果替换几何，首尾端点保持原位。
        applyDraftOutcome(
            d.setGeometry(protectEndpoints(fitted, d.geometry.first(), d.geometry.last())),
            "拟合结果不能替换几何",
        )
    }

    /**
     * 启动端点采样。
     * @param action 采样动作，默认 RESET（重置该端点）。
     */
    fun startSampling(endpoint: Endpoint, action: SamplingAction = SamplingAction.RESET) {
        // Only one sampling runs at a time; the sampling field is the guard.
        if (_state.value.sampling != null) return
        val engine = rtkSessionEngine
        if (engine == null) {
            _state.update { it.copy(message = "RTK 会话未接入") }
            return
        }
        // Marks which endpoint is being sampled and discards any earlier pending append.
        _state.update { it.copy(sampling = endpoint, samplingAction = action, sampled = null, message = null) }
        samplingJob = workScope.launch { runSampling(engine, this@ModelingViewModel, endpoint, action) }
    }

    /** Stops a running sampling session and clears its sampling state. */
    fun cancelSampling() {
        // With no sampling in progress this returns early, so a stray cancel neither drops a
        // pending sample nor posts the cancel message.
        if (_state.value.sampling == null) return
        samplingJob?.cancel()
        samplingJob = null
        // Any earlier sample is dropped too, so a later placeSample has nothing to place.
        _state.update {
            it.copy(
                sampling = null,
                samplingAction = SamplingAction.RESET,
                sampled = null,
                message = "已取消采样",
            )
        }
    }

    /**
     * Averages the collected points into a sample, gate-checks it and records
     * the RTK quality on the draft. Without any collected point the sampling
     * ends with a waiting note for the channel.
     */
    internal fun finalizeSampling(
        endpoint: Endpoint,
        action: SamplingAction,
        collected: List<PlanPoint>,
        tiers: List<FixTier>,
        session: SessionState,
    ) {
        // When averagePlan yields null, sampled is cleared and the message shows the session's
        // channel note instead of a sample.
        val point = ModelingLogic.averagePlan(collected)
        if (point == null) {
            _state.update {
                it.copy(
                    sampling = null,
                    samplingAction = SamplingAction.RESET,
                    sampled = null,
                    message = "等待 RTK：${channelNote(session)}",
                )
            }
            return
        }
        // The best tier over all collected fixes decides the gate, so whether the sample may be
        // placed rests on that single tier.
        val tier = ModelingLogic.bestTier(tiers)
        val sample = EndpointSample(
            endpoint = endpoint,
            point = point,
            tier = tier,
            gate = ModelingLogic.endpointGate(tier),
            action = action,
        )
        // Quality is recorded on the draft as read before the update; with no draft the previous
        // draft is kept. HDOP is widened to Double, and the calibration area is passed only while
        // calibration is active.
        val draft = _state.value.draft
        val newDraft = if (draft != null) draft.recordRtkQuality(
            tier.name,
            session.signal?.hdop?.toDouble(),
            session.signal?.satellitesUsed,
            if (session.calibration.active) session.calibration.areaId else null,
        ) else null
        // A passing gate clears the message. A refusing gate shows its message but still stores
        // the sample, and placeSample repeats that message.
        _state.update { prev ->
            prev.copy(
                sampling = null,
                draft = newDraft ?: prev.draft,
                samplingAction = SamplingAction.RESET,
                sampled = sample,
                message = if (sample.gate.canPlace) null else sample.gate.message,
            )
        }
    }

    /** Places the sample as the endpoint position. */
    fun placeSample() {
        val sample = _state.value.sampled ?: return
        // A refused sample stays stored, so clearSample is the way to drop it.
        if (!sample.gate.canPlace) {
            _state.update { it.copy(message = sample.gate.message) }
            return
        }
        // With no draft the sample is left untouched.
        val draft = _state.value.draft ?: return
        // EXTEND grows the draft from the sampled end. RESET passes only the sampled endpoint's
        // argument to resetEndpoints.
        val outcome = when (sample.action) {
            SamplingAction.EXTEND -> draft.extendEndpoint(
                sample.endpoint.toRef(),
                sample.point,
            )
            SamplingAction.RESET -> when (sample.endpoint) {
                Endpoint.START -> draft.resetEndpoints(start = sample.point)
                Endpoint.END -> draft.resetEndpoints(end = sample.point)
            }
        }
        // The sample is cleared after applyDraftOutcome runs, whatever the outcome.
        applyDraftOutcome(outcome, "落点失败")
        _state.update { it.copy(sampled = null) }
    }

    /** Discards the sample without placing it. */
    fun clearSample() {
        _state.update { it.copy(sampled = null) }
    }

    /**
     * Places an endpoint at typed plan coordinates (mm). The altitude stays
     * the draft's current value for that endpoint.
     */
    fun applyManual(endpoint: Endpoint, xText: String, yText: String) {
        val draft = _state.value.draft ?: return
        // Both texts must parse as whole millimetres after trimming. For example, " 1200 " gives
        // 1200, while "12.5" gives null and leads to the integer-millimetre message.
        val x = xText.trim().toLongOrNull()
        val y = yText.trim().toLongOrNull()
        if (x != null && y != null) {
            val altMm = when (endpoint) {
                Endpoint.START -> draft.startPoint().altMm
                Endpoint.END -> draft.endPoint().altMm
            }
            val point = PlanPoint(x, y, altMm)
            val outcome = when (endpoint) {
                Endpoint.START -> draft.resetEndpoints(start = point)
                Endpoint.END -> draft.resetEndpoints(end = point)
            }
            // endpointMoved is set before applyDraftOutcome runs and does not depend on its
            // result.
            _state.update { it.copy(manualEndpointEdit = true) }
            applyDraftOutcome(outcome, "手动坐标落点失败")
            return
        }
        _state.update { it.copy(message = "坐标须为整数毫米") }
    }

    fun nudgeEndpoint(endpoint: Endpoint, axis: NudgeAxis, deltaMm: Long) {
        val draft = _state.value.draft ?: return
        // START maps to index 0 and END to the last index. A 5-point draft nudges index 4 for END.
        nudgeAt(if (endpoint == Endpoint.START) 0 else draft.pointCount - 1, axis, deltaMm)
    }

    fun nudgeSelected(axis: NudgeAxis, deltaMm: Long) {
        val selectedIndex = _state.value.selectedIndex
        val pointCount = _state.value.draft?.pointCount ?: 0
        // A selection counts only when canNudge accepts it for the current point count. With no
        // draft the count is 0.
        if (selectedIndex != null && ModelingNudge.canNudge(selectedIndex, pointCount)) {
            nudgeAt(selectedIndex, axis, deltaMm)
            return
        }
        _state.update {
            it.copy(message = "请先选中要微调的点，或在端点页签拨动起/终点")
        }
    }

    private fun nudgeAt(index: Int, axis: NudgeAxis, deltaMm: Long) {
        val draft = _state.value.draft ?: return
        // Out-of-range indices are ignored without a message. For example, END on an empty draft
        // yields index -1.
        if (index >= 0 && index < draft.pointCount) {
            // Moving the first or last point sets endpointMoved, as manual entry does.
            if (ModelingNudge.isEndpoint(index, draft.pointCount)) {
                _state.update { it.copy(manualEndpointEdit = true) }
            }
            applyDraftOutcome(ModelingNudge.applyToDraft(draft, index, axis, deltaMm), "该手柄不可微调")
        }
    }

    fun startSession() {
        val engine = rtkSessionEngine ?: return
        // The launched job is not kept, so nothing here cancels or awaits start or stop.
        workScope.launch {
            startSessionTask(engine)
        }
    }

    fun stopSession() {
        val engine = rtkSessionEngine ?: return
        workScope.launch {
            stopSessionTask(engine)
        }
    }

    /**
     * START is chosen when a start node is linked; otherwise END is chosen, even when no end node
     * is linked.
     */
    private fun defaultEditingEndpoint(segment: PipelineSegment): Endpoint =
        if (segment.startNodeId != null) Endpoint.START else Endpoint.END

    private fun buildAttributeForm(
        segment: PipelineSegment,
        nodes: List<PipelineNode>,
        editingEndpoint: Endpoint = defaultEditingEndpoint(segment),
    ): AttributeFormState {
        // The form is filled from the segment's stored values, with nulls shown as empty text. It
        // then passes through recomputeAttribute, so issues and dirty are set from the first
        // render.
        val node = editingNodeOf(editingEndpoint, segment.startNodeId, segment.endNodeId, nodes)
        return recomputeAttribute(
            AttributeFormState(
                medium = segment.medium,
                diameterText = segment.diameterMm?.toString() ?: "",
                depthText = segment.burialDepthMm?.toString() ?: "",
                startNodeId = segment.startNodeId,
                endNodeId = segment.endNodeId,
                editingEndpoint = editingEndpoint,
                nodeNameText = node?.name ?: "",
                nodeElevationText = node?.elevationMm?.toString() ?: "",
            ),
            segment,
            node,
        )
    }

    /** The node linked at [endpoint], or null when none is linked or found. */
    private fun editingNodeOf(
        endpoint: Endpoint,
        startNodeId: String?,
        endNodeId: String?,
        nodes: List<PipelineNode>,
    ): PipelineNode? {
        val nodeId = if (endpoint == Endpoint.START) startNodeId else endNodeId
        return if (nodeId != null) nodes.firstOrNull { it.id == nodeId } else null
    }

    /**
     * Re-validates the form and marks it dirty when it differs from the
     * stored segment or its edited node.
     */
    private fun recomputeAttribute(
        form: AttributeFormState,
        segment: PipelineSegment,
        node: PipelineNode?,
    ): AttributeFormState {
        // Node fields are validated only when a node is being edited, so an unlinked endpoint adds
        // no node issues.
        val issues = buildList {
            addAll(
                AttributeEditLogic.validateSegmentInput(form.medium, form.diameterText, form.depthText).issues,
            )
            if (node != null) {
                addAll(AttributeEditLogic.validateNodeInput(form.nodeNameText, form.nodeElevationText).issues)
            }
        }
        // Text is compared after trimming, so diameter text " 200 " against a stored 200 is not
        // dirty. Node fields count only when a node is found.
        val dirty = form.medium != segment.medium ||
            form.diameterText.trim() != (segment.diameterMm?.toString() ?: "") ||
            form.depthText.trim() != (segment.burialDepthMm?.toString() ?: "") ||
            (node != null &&
                (form.nodeNameText.trim() != node.name ||
                    form.nodeElevationText.trim() != (node.elevationMm?.toString() ?: "")))
        return form.copy(issues = issues, dirty = dirty)
    }

    /**
     * Resolves the node again from the form's own ids and editing endpoint, so a changed endpoint
     * or link is followed.
     */
    private fun attributeNode(form: AttributeFormState, nodes: List<PipelineNode>): PipelineNode? =
        editingNodeOf(form.editingEndpoint, form.startNodeId, form.endNodeId, nodes)

    private fun updateAttributeForm(transform: (AttributeFormState) -> AttributeFormState) {
        val current = _state.value
        // Does nothing unless both a form and a segment exist. The transform and the node lookup
        // use a snapshot read before update.
        val attribute = current.attribute ?: return
        val segment = current.segment ?: return
        val next = transform(attribute)
        _state.update {
            it.copy(attribute = recomputeAttribute(next, segment, attributeNode(next, current.nodes)))
        }
    }

    /**
     * Each field change goes through updateAttributeForm, so validation and dirty tracking follow
     * every keystroke.
     */
    fun onAttributeMediumChange(medium: Medium) {
        updateAttributeForm { it.copy(medium = medium) }
    }

    fun onAttributeDiameterChange(text: String) {
        updateAttributeForm { it.copy(diameterText = text) }
    }

    fun onAttributeDepthChange(text: String) {
        updateAttributeForm { it.copy(depthText = text) }
    }

    fun onAttributeNameChange(text: String) {
        updateAttributeForm { it.copy(nodeNameText = text) }
    }

    fun onAttributeElevationChange(text: String) {
        updateAttributeForm { it.copy(nodeElevationText = text) }
    }

    fun onAttributeNodeSelect(endpoint: Endpoint, nodeId: String?) {
        // The chosen id may be null, and it is passed on unchanged with the endpoint.
        linkEndpointNode(endpoint, nodeId)
    }
    /**
     * Endpoint ↔ node linking. `null` unlinks; a non-null id must be one of the loaded nodes.
     * `START` / `END` are translated to the segment fields (not the label). Writes back via
     * `updateSegmentEndpoints` and records a `SET_SEGMENT_ENDPOINTS` record (LOCAL) in the same refresh.
     */
    fun linkEndpointNode(endpoint: Endpoint, nodeId: String?) {
        val current = _state.value
        val segment = current.segment ?: return // no loaded segment — no-op
        // A null nodeId skips this check, so unlinking is always allowed; a non-null id must match
        // a loaded node, or only a message is set.
        if (nodeId != null && current.nodes.none { it.id == nodeId }) {
            _state.update { it.copy(message = "未找到管点 $nodeId") }
            return
        }
        // Only the chosen endpoint takes nodeId, and the other keeps its value. For example, with
        // START, "N2" and a segment running N1→N3, the result is N2→N3.
        val nextStart = if (endpoint == Endpoint.START) nodeId else segment.startNodeId
        val nextEnd = if (endpoint == Endpoint.END) nodeId else segment.endNodeId
        // Covers re-linking the same node and unlinking an endpoint that is already null.
        if (nextStart == segment.startNodeId && nextEnd == segment.endNodeId) {
            // Already linked to this node — refresh the attribute form only, no write-back.
            _state.update { s -> s.copy(attribute = buildAttributeForm(segment, s.nodes, endpoint)) }
            return
        }

        // These values are copied before launching, so the coroutine uses the segment as it was at
        // the time of the call, even if the state changes later.
        val areaId = segment.areaId
        val segmentId = segment.id
        val startBefore = segment.startNodeId
        val endBefore = segment.endNodeId
        workScope.launch {
            // The same timestamp goes to the repository update, to createdAtMillis and to the
            // segment's updatedAt.
            val now = clock()
            val before = EndpointLinkPayload.snapshot(startBefore, endBefore)
            val after = EndpointLinkPayload.snapshot(nextStart, nextEnd)
            val writeResult =
                runCatching {
                    val wrote = pipelineRepository.updateSegmentEndpoints(segmentId, nextStart, nextEnd, now)
                    // A false result throws inside runCatching, so no change record is inserted
                    // for a segment the repository did not update.
                    if (!wrote) error("管段不存在：$segmentId")
                    changeLogRepository.insert(
                        GeometryChangeRecord(
                            id = idFactory(),
                            areaId = areaId,
                            segmentId = segmentId,
                            operation = GeometryOperation.SET_SEGMENT_ENDPOINTS,
                            beforeJson = EndpointLinkPayload.beforePayload(segmentId, before),
                            afterJson = EndpointLinkPayload.builder(segmentId, before, after),
                            appliedAt = now,
                            syncState = "LOCAL",
                        ),
                    )
                    // The new segment is built in memory from the written values rather than read
                    // back from the repository.
                    segment.copy(startNodeId = nextStart, endNodeId = nextEnd, updatedAt = now)
                }
            // On any failure this sets an error message and returns from launch, leaving segment,
            // form and changes in state untouched.
            val updated =
                writeResult.getOrElse { throwable ->
                    _state.update { it.copy(message = "管点关联写回失败：${throwable.message ?: "未知错误"}") }
                    return@launch
                }
            // Reloaded after the insert, so the list includes the record just written.
            val changes = loadChanges(segmentId)
            // Reads nodes from the latest state inside the update rather than from the snapshot
            // taken at the start.
            _state.update {
                it.copy(
                    segment = updated,
                    attribute = buildAttributeForm(updated, it.nodes, endpoint),
                    changes = changes,
                    message = "已更新${endpointLabel(endpoint)}管点关联",
                )
            }
        }
    }
    /**
     * 在草图端点处新建一个管点，并把它关联为当前管段的起点或终点，同时写入一条端点变更记录。
     * 插入节点后若管段已不存在，则以失败消息结束。
     */
    fun createEndpointNode(endpoint: Endpoint) {
        val s = _state.value
        // With no selected segment or no draft there is no point to place, so the call returns
        // without launching work or setting a message.
        val segment = s.segment ?: return
        val draft = s.draft ?: return
        val point = if (endpoint == Endpoint.START) draft.startPoint() else draft.endPoint()
        workScope.launch {
            val now = clock()
            // A failed area lookup or an empty list gives an empty string instead of aborting.
            // This value only feeds the name and the id, while the node's areaId comes from the
            // segment.
            val areaId = runCatching { areaRepository.list().firstOrNull()?.name }.getOrNull().orEmpty()
            // Names of nodes already in state are passed so the default name can avoid them.
            val name = defaultNodeName(NodeKind.END, areaId, s.nodes.map { it.name }.toSet())
            // An altitude of exactly 0 is stored as null.
            val node = PipelineNode(
                id = EntityIds.node(areaId, name),
                areaId = segment.areaId,
                name = name,
                kind = NodeKind.END,
                planXmm = point.xMm,
                planYmm = point.yMm,
                elevationMm = point.altMm.takeIf { it != 0L }?.toInt(),
                updatedAt = now,
            )
            // Only the chosen end is replaced. For example, START on segment A→B gives new→B.
            val newStart = if (endpoint == Endpoint.START) node.id else segment.startNodeId
            val newEnd = if (endpoint == Endpoint.END) node.id else segment.endNodeId
            // The old and new endpoint pairs are snapshotted for the before and after payloads of
            // the change record.
            val fields = EndpointLinkPayload.snapshot(segment.startNodeId, segment.endNodeId)
            val newFields = EndpointLinkPayload.snapshot(newStart, newEnd)

            // The steps run in order. Any exception, including the check below, goes to onFailure,
            // and a node already inserted is not removed here.
            val result = runCatching {
                pipelineRepository.insertNode(node)
                val updated = pipelineRepository.updateSegmentEndpoints(segment.id, newStart, newEnd, now)
                // check throws IllegalStateException when the repository reports that no segment
                // was updated.
                check(updated) { "管段不存在：${segment.id}" }
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        id = idFactory(),
                        areaId = segment.areaId,
                        segmentId = segment.id,
                        operation = GeometryOperation.SET_SEGMENT_ENDPOINTS,
                        beforeJson = EndpointLinkPayload.beforePayload(segment.id, fields),
                        afterJson = EndpointLinkPayload.builder(segment.id, fields, newFields),
                        appliedAt = now,
                        syncState = "LOCAL",
                    ),
                )
                // The segment put into state is a local copy with the new ends and timestamp, not
                // re-read from the repository.
                node to segment.copy(startNodeId = newStart, endNodeId = newEnd, updatedAt = now)
            }
            result.fold(
                onSuccess = { (createdNode, updatedSegment) ->
                    val changes = loadChanges(segment.id)
                    _state.update { current ->
                        val nodes = current.nodes.filter { it.id != createdNode.id } + createdNode
                        current.copy(
                            segment = updatedSegment,
                            nodes = nodes,
                            changes = changes,
                            attribute = buildAttributeForm(updatedSegment, nodes, endpoint),
                            message = "已新建管点「${createdNode.name}」并关联${endpointLabel(endpoint)}",
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(message = "新建管点失败：${e.message ?: "未知错误"}") }
                },
            )
        }
    }

    private fun endpointLabel(endpoint: Endpoint): String =
        if (endpoint == Endpoint.START) "起点" else "终点"

    /**
     * Discards edits by rebuilding the form, and does nothing when no segment or no form is open.
     */
    fun resetAttributeForm() {
        val s = _state.value
        val segment = s.segment ?: return
        val attribute = s.attribute ?: return
        _state.update { current ->
            current.copy(attribute = buildAttributeForm(segment, s.nodes, attribute.editingEndpoint))
        }
    }
    /**
     * Returns with no message when no attribute form or no segment is loaded.
     */
    fun saveAttributes() {
        val s = _state.value
        val form = s.attribute ?: return
        val segment = s.segment ?: return
        // The node fields are checked only when attributeNode finds a node for this form. Their
        // issues are joined to the segment issues, so one blocking issue from either stops the
        // whole save.
        val node = attributeNode(form, s.nodes)
        val validation = AttributeEditLogic.validateSegmentInput(
            medium = form.medium,
            diameterText = form.diameterText,
            depthText = form.depthText,
        )
        val nodeValidation = if (node != null)
            AttributeEditLogic.validateNodeInput(form.nodeNameText, form.nodeElevationText)
        else null
        val issues = validation.issues + (nodeValidation?.issues ?: emptyList())
        if (ModelingValidator.hasError(issues)) {
            // The merged issues are stored on the form so the screen can show them, and nothing is
            // written.
            _state.update {
                it.copy(
                    message = "属性校验未通过：存在阻断项",
                    attribute = form.copy(issues = issues),
                )
            }
            return
        }
        // A null attributes result ends the save here with no message, even though no blocking
        // issue was found.
        val segAttrs = validation.attributes ?: return
        val nodeAttrs = nodeValidation?.attributes
        // The coroutine works from the captured s, form, segment and node, not from the state at
        // the time it runs.
        workScope.launch {
            // One timestamp is shared by the updated entities and by both change records.
            val now = clock()
            runCatching {
                // 构建 Pair<第一步 segment 快照, 第二步 nodes 快照>，供 onSuccess 绑定消费
                val segPair: Pair<PipelineSegment, List<PipelineNode>> = run {
                    val segBefore = AttributeEditLogic.segmentAttributesOf(segment)
                    // An unchanged segment skips both the upsert and its log entry, so saving an
                    // untouched form writes nothing.
                    val savedSeg = if (AttributeEditLogic.segmentChanged(segBefore, segAttrs)) {
                        val updated = AttributeEditLogic.applySegment(segment, segAttrs, now)
                        pipelineRepository.upsertSegmentAttributes(updated)
                        insertAttributeChange(
                            segment.areaId, segment.id, "segment", segment.id,
                            AttributeChangePayload.segmentSnapshot(segBefore),
                            AttributeChangePayload.segmentSnapshot(segAttrs), now,
                        )
                        updated
                    } else {
                        segment
                    }
                    // The node list starts as the captured snapshot. Only the edited node is
                    // swapped in, matched by id.
                    var curNodes = s.nodes
                    if (node != null && nodeAttrs != null) {
                        val nodeBefore = AttributeEditLogic.nodeAttributesOf(node)
                        if (AttributeEditLogic.nodeChanged(nodeBefore, nodeAttrs)) {
                            val updatedNode = AttributeEditLogic.applyNode(node, nodeAttrs, now)
                            pipelineRepository.upsertNodeAttributes(updatedNode)
                            curNodes = s.nodes.map { if (it.id == updatedNode.id) updatedNode else it }
                            insertAttributeChange(
                                node.areaId, node.id, "node", node.id,
                                AttributeChangePayload.nodeSnapshot(nodeBefore),
                                AttributeChangePayload.nodeSnapshot(nodeAttrs), now,
                            )
                        }
                    }
                    savedSeg to curNodes
                }
                segPair
            }.onSuccess { (savedSegment, savedNodes) ->
                val history = loadChanges(segment.id)
                // The form is rebuilt from the saved values and keeps the endpoint that was being
                // edited.
                val newAttr = buildAttributeForm(savedSegment, savedNodes, form.editingEndpoint)
                _state.update {
                    it.copy(
                        segment = savedSegment,
                        nodes = savedNodes,
                        attribute = newAttr,
                        changes = history,
                        message = "属性已保存",
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(message = "属性保存失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    /**
     * Builds one SET_ATTRIBUTES record with a fresh id, stored as LOCAL with no remote id. The
     * before payload uses only the before snapshot, while the after payload is built from both
     * snapshots.
     */
    private suspend fun insertAttributeChange(
        areaId: String, recordId: String,
        target: String, targetId: String,
        before: AttributeChangePayload.AttributeSnapshot,
        after: AttributeChangePayload.AttributeSnapshot,
        now: Long,
    ) {
        changeLogRepository.insert(
            GeometryChangeRecord(
                id = idFactory(), areaId = areaId, segmentId = recordId,
                operation = GeometryOperation.SET_ATTRIBUTES,
                beforeJson = AttributeChangePayload.beforePayload(target, targetId, before),
                afterJson = AttributeChangePayload.builder(target, targetId, before, after),
                appliedAt = now, syncState = "LOCAL",
            ),
        )
    }

    /**
     * Does nothing without a host draft and segment, or while a branch is already open. A missing
     * or out-of-range selection only sets a message.
     */
    fun startBranchFromSelection() {
        val state = _state.value
        val draft = state.draft ?: return
        val segment = state.segment ?: return
        if (state.branch != null) return
        val idx = state.selectedIndex
        // With `pointCount` 4, indices 0 to 3 are accepted, and both null and 4 are rejected.
        if (idx == null || idx !in 0 until draft.pointCount) {
            _state.update { it.copy(message = "请先在画布选中宿主段上的一个点（端点或中间点）") }
            return
        }
        val original = draft.geometry[idx]
        // Candidates come from the known nodes and the host geometry. When nothing snaps, the
        // selected vertex itself becomes the branch start.
        val snap = BranchingLogic.snapToExisting(original, buildSnapCandidates(state.nodes, draft.geometry))
        val startPlan = snap?.candidate?.point ?: original
        // Only a snap to a node records a node id. A snap to a host vertex moves the start point
        // but leaves `snapNodeId` null.
        val snapNodeId = snap?.candidate?.takeIf { it.kind == SnapKind.NODE }?.id
        val snapNote = snap?.let {
            val candidate = it.candidate
            when (candidate.kind) {
                SnapKind.NODE -> "已吸附管点：${state.nodes.find { n -> n.id == candidate.id }?.name ?: candidate.id}"
                // A vertex candidate id such as "v3" is shown as "#3".
                SnapKind.VERTEX -> "已吸附宿主顶点 #${candidate.id.removePrefix("v")}"
            }
        }
        // The name is derived from the host name and must avoid every existing segment name. The
        // same name also feeds the draft's segment id.
        val baseName = BranchingLogic.defaultBranchName(segment.name, state.segments.map { it.name }.toSet())
        val stub = branchStub(startPlan, draft.geometry, idx)
        val outcome = ModelingDraft.of(EntityIds.segment(state.areaName, baseName), listOf(startPlan, stub))
        // On failure `branch` stays null, so the user can simply try again.
        if (outcome !is Outcome.Ok) {
            _state.update { it.copy(message = "无法发起新建分支") }
            return
        }
        _state.update {
            it.copy(
                branch = BranchState(
                    hostSegmentId = segment.id,
                    anchorIndex = idx,
                    junctionType = BranchingLogic.branchJunctionType(idx, draft.pointCount),
                    chainageM = BranchingLogic.chainageMAtPoint(draft.geometry, startPlan),
                    name = baseName,
                    startNodeId = snapNodeId,
                    snapLabel = snapNote,
                    draft = outcome.value,
                ),
                message = "新建分支「$baseName」：在画布点按落点，或拖动手柄延展",
            )
        }
    }

    /**
     * Returns silently when there is no open branch or no usable screen transform. Otherwise the
     * converted plan point is appended at the END endpoint.
     */
    fun extendBranchAtScreen(screenX: Double, screenY: Double) {
        val branch = _state.value.branch ?: return
        val transform = effectiveTransform() ?: return
        val point = screenToPlan(transform, screenX, screenY)
        applyBranchOutcome(branch.draft.extendEndpoint(EndpointRef.END, point), "该位置不能延展分支")
    }

    fun extendBranchManual(xText: String, yText: String) {
        val branch = _state.value.branch ?: return
        // Input is trimmed and must parse as a whole number. " 1200 " is accepted, while "12.5"
        // sets the integer-millimetre message.
        val x = xText.trim().toLongOrNull()
        val y = yText.trim().toLongOrNull()
        if (x == null || y == null) {
            _state.update { it.copy(message = "坐标须为整数毫米") }
            return
        }
        // The new point reuses the altitude of the current end point, because only x and y are
        // entered.
        val p = PlanPoint(x, y, branch.draft.endPoint().altMm)
        applyBranchOutcome(branch.draft.extendEndpoint(EndpointRef.END, p), "该位置不能延展分支")
    }

    /**
     * Undo and redo go through the same outcome handler as extension, with their own failure
     * message.
     */
    fun undoBranch() {
        val b = _state.value.branch ?: return
        applyBranchOutcome(b.draft.undo(), "无可撤销操作")
    }

    fun redoBranch() {
        val b = _state.value.branch ?: return
        applyBranchOutcome(b.draft.redo(), "无可重做操作")
    }

    fun cancelBranch() {
        if (_state.value.branch == null) return
        _state.update { it.copy(branch = null, message = "已取消新建分支") }
    }

    /**
     * Rejects geometry with fewer than two points or zero total length before any write is
     * launched.
     */
    fun submitBranch() {
        val state = _state.value
        val branch = state.branch ?: return
        val segment = state.segment ?: return
        val geometry = branch.draft.geometry
        if (geometry.size < 2) {
            _state.update { it.copy(message = "分支段点数不足，无法提交") }
            return
        }
        if (ModelingLogic.isZeroLength(geometry)) {
            _state.update { it.copy(message = "分支段长度为 0，无法提交") }
            return
        }
        // `branch` and `segment` come from the snapshot taken before launch, so later state
        // changes do not alter what is submitted.
        workScope.launch {
            val now = clock()
            // The new segment copies area, medium and diameter from the host. It has no end node
            // yet and starts at geometry version 1 with a survey source.
            val newSegment = PipelineSegment(
                id = branch.draft.segmentId,
                areaId = segment.areaId,
                name = branch.name,
                medium = segment.medium,
                startNodeId = branch.startNodeId,
                endNodeId = null,
                planPolyline = ModelingLogic.pointsToRows(geometry),
                diameterMm = segment.diameterMm,
                burialDepthMm = segment.burialDepthMm,
                geometrySource = GeometrySource.SURVEY,
                revision = 1,
                updatedAt = now,
            )
            val junction = SegmentJunction(
                id = idFactory(),
                areaId = segment.areaId,
                hostSegmentId = segment.id,
                chainageM = branch.chainageM,
                type = branch.junctionType,
                nodeId = branch.startNodeId,
                branchSegmentId = newSegment.id,
                source = JunctionSource.MANUAL,
                createdAt = now,
                updatedAt = now,
            )
            // A thrown exception from the transaction goes to `onFailure`, which only sets a
            // message and leaves the branch open for another attempt.
            runCatching {
                transactionRunner.run {
                    submitBranchTask(newSegment, segment, geometry, now, junction, branch)
                }
            }.onSuccess {
                val opt = SegmentOption(
                    id = newSegment.id,
                    name = newSegment.name,
                    medium = newSegment.medium,
                    lengthM = ModelingLogic.polylineLengthMm(geometry) / 1000.0,
                    corrected = true,
                    zeroLength = false,
                )
                // The change list is reloaded for the host segment only after the write succeeds.
                val changes = loadChanges(segment.id)
                // The new option is merged into the current segment list and re-sorted, the
                // junction is appended, and closing the branch ends the workflow.
                _state.update {
                    it.copy(
                        segments = sortSegmentOptions(it.segments + opt),
                        changes = changes,
                        junctions = it.junctions + junction,
                        branch = null,
                        message = "已新建分支「${newSegment.name}」并挂接到「${segment.name}」",
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(message = "新建分支失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    private fun applyBranchOutcome(outcome: Outcome<ModelingDraft>, fallbackError: String) {
        // On success only the branch's working draft is replaced and the error is cleared; if no
        // branch is active, the state stays the same and the result is dropped. On failure the
        // reason's detail is used, falling back to fallbackError.
        when (outcome) {
            is Outcome.Ok ->                 _state.update { ui ->
                ui.branch?.let { target ->
                    ui.copy(
                        branch = target.copy(draft = outcome.value),
                        message = null,
                    )
                } ?: ui
            }

            is Outcome.Failure ->                 _state.update {
                it.copy(message = outcome.reason.detail ?: fallbackError)
            }
        }
    }

    /** 节点候选在前，其后是以 "v<下标>" 命名的折线顶点候选；节点缺少高程时按 0 处理。 */
    private fun buildSnapCandidates(nodes: List<PipelineNode>, targetPolyline: List<PlanPoint>): List<SnapCandidate> {
        // Capacity is set up front to the node count plus the vertex count, which is exactly how
        // many candidates are added.
        val result = ArrayList<SnapCandidate>(nodes.size + targetPolyline.size)

        for (node in nodes) {
            result.add(
                SnapCandidate(
                    id = node.id,
                    point = PlanPoint(
                        xMm = node.planXmm,
                        yMm = node.planYmm,
                        altMm = (node.elevationMm ?: 0).toLong(),
                    ),
                    kind = SnapKind.NODE,
                ),
            )
        }

        targetPolyline.forEachIndexed { index, point ->
            result.add(
                SnapCandidate(
                    id = "v$index",
                    point = point,
                    kind = SnapKind.VERTEX,
                ),
            )
        }

        return result
    }

    /**
     * Returns a point 1000 mm from start along the local direction of geometry at index, keeping
     * start's altitude. For example, an interior index with prev (0,0) and next (3000,4000) gives
     * a direction of length 5000, so the stub is start + (600,800).
     */
    private fun branchStub(
        start: PlanPoint,
        geometry: List<PlanPoint>,
        index: Int,
    ): PlanPoint {
        val dx: Double
        val dy: Double
        when {
            // At the first vertex the direction runs from start to the second point; with no
            // second point it defaults to +x.
            index <= 0 -> {
                val second = geometry.getOrNull(1)
                dx = ((second?.xMm ?: (start.xMm + 1)) - start.xMm).toDouble()
                dy = ((second?.yMm ?: start.yMm) - start.yMm).toDouble()
            }

            // Interior vertices use the chord from prev to next, which needs index ≥ 1 and index <
            // size-1.
            index < geometry.size - 1 -> {
                val prev = geometry[index - 1]
                val next = geometry[index + 1]
                dx = (next.xMm - prev.xMm).toDouble()
                dy = (next.yMm - prev.yMm).toDouble()
            }

            else -> {
                val beforeEnd = geometry.getOrNull(geometry.size - 2)
                dx = (start.xMm - (beforeEnd?.xMm ?: (start.xMm - 1))).toDouble()
                dy = (start.yMm - (beforeEnd?.yMm ?: start.yMm)).toDouble()
            }
        }
        val length = hypot(dx, dy)
        // A zero-length direction, such as coincident points, falls back to a stub 1000 mm along
        // +x.
        if (length <= 0.0) {
            return PlanPoint(start.xMm + 1000L, start.yMm, start.altMm)
        }
        val metres = 1000.0
        return PlanPoint(
            xMm = start.xMm + (dx / length * metres).roundToLong(),
            yMm = start.yMm + (dy / length * metres).roundToLong(),
            altMm = start.altMm,
        )
    }

    /**
 * 请求把当前草稿的活动端点连接到目标段的目标端点。 目标端点坐标取自目标段已存的几何；若距离 &gt; 5 m
 * 先弹确认。
 */
    fun requestConnect(
        currentEndpoint: Endpoint,
        targetSegmentId: String,
        targetEndpoint: Endpoint,
    ) {
        val ui = state.value
        val source = ui.segment ?: return
        // Connecting is refused while a branch is being created.
        if (ui.branch != null) {
            _state.update { it.copy(message = "请先完成或取消新建分支，再连线") }
            return
        }
        if (targetSegmentId == source.id) {
            _state.update { it.copy(message = "不能连接到当前段自身") }
            return
        }
        val targetOption = ui.segments.firstOrNull { it.id == targetSegmentId } ?: run {
            _state.update { it.copy(message = "未找到目标段，请先在列表中选中") }
            return
        }
        // With no draft the request returns without an error message.
        val draftUi = ui.draft ?: return
        val currentPoint = when (currentEndpoint) {
            Endpoint.START -> draftUi.startPoint()
            Endpoint.END -> draftUi.endPoint()
            else -> draftUi.endPoint()
        }
        workScope.launch {
            // An exception from the repository is treated the same as a missing segment.
            val target = runCatching { pipelineRepository.segmentById(targetSegmentId) }.getOrNull()
            if (target == null) {
                _state.update { it.copy(message = "未找到目标段「${targetOption.name}」") }
                return@launch
            }
            val polyline = ModelingLogic.rowsToPoints(target.planPolyline)
            // A segment needs at least two points before it has distinct endpoints to connect to.
            if (polyline.size < 2) {
                _state.update { it.copy(message = "目标段几何不足，无法连线") }
                return@launch
            }
            val targetPoint = when (targetEndpoint) {
                Endpoint.START -> polyline.first()
                Endpoint.END -> polyline.last()
                else -> polyline.last()
            }
            // A gap of exactly 5.0 connects directly; anything larger, such as 5.01, is stored as
            // pending instead.
            val gap = BranchingLogic.connectDistanceM(currentPoint, targetPoint)
            // 超过 5 m 时不直接连线，先挂起等待用户确认
            if (gap > 5.0) {
                _state.update {
                    it.copy(
                        pendingConnect = PendingConnect(
                            currentEndpoint = currentEndpoint,
                            targetSegmentId = targetSegmentId,
                            targetName = targetOption.name,
                            targetEndpoint = targetEndpoint,
                            distanceM = gap,
                            thresholdM = 5.0,
                        ),
                    )
                }
                return@launch
            }
            doConnect(currentEndpoint, targetSegmentId, targetEndpoint)
        }
    }

    /** 距离超阈值后用户确认连线；把 [pendingConnect] 交给 [doConnect]。 */
    fun confirmConnect() {
        val pending = state.value.pendingConnect ?: return
        // Pending is cleared before launching, so a repeated confirm tap finds null and returns
        // early.
        _state.update { it.copy(pendingConnect = null) }
        workScope.launch {
            doConnect(pending.currentEndpoint, pending.targetSegmentId, pending.targetEndpoint)
        }
    }

    /** 取消超阈值连线：保持草稿不变。 */
    fun cancelConnect() {
        // Only the pending request is dropped; nothing was connected, so the draft needs no
        // rollback.
        _state.update { it.copy(pendingConnect = null) }
    }
    /**
     * 连线：把语义相接（SPLICE）upsert 进 junction 仓库并写变更日志（content 记相接语义）。
     * 成功则更新 uiState.junctions 与变更列表并给出"已连线"提示；失败则给出"连线失败"提示，
     * 两条路径互斥。**不修改任何几何**，仅登记一条相接语义。chainageM 由 [currentEndpoint] 给出：
     * START → 0；其余 → 全长米（mm→m /1000）。
     */
    private suspend fun doConnect(
        currentEndpoint: Endpoint,
        targetSegmentId: String,
        targetEndpoint: Endpoint,
    ) {
        val state = _state.value
        // Without a segment and a draft there is nothing to attach a junction to, so the call ends
        // with no message.
        val segment = state.segment ?: return
        val draft = state.draft ?: return

        // The same timestamp is used for the junction's createdAt/updatedAt and the change
        // record's createdAt, so they match.
        val now = clock()
        // Endpoint → SegmentJunction（chainageM：START=0；其余=全长米）。
        val chainageM = if (currentEndpoint == Endpoint.START) {
            0.0
        } else {
            ModelingLogic.polylineLengthMm(draft.geometry) / 1000.0
        }
        val junction = SegmentJunction(
            id = idFactory(),
            areaId = segment.areaId,
            hostSegmentId = segment.id,
            chainageM = chainageM,
            type = JunctionType.SPLICE, // 语义相接
            branchSegmentId = targetSegmentId,
            source = JunctionSource.MANUAL,    // 手动编辑
            createdAt = now,
            updatedAt = now,
        )

        // junction upsert 与变更日志写入放在同一事务中。
        // 连线只登记语义相接（SPLICE），**不改几何**——changeType=ADD_JUNCTION，只携带当前不变的几何。
        val result = runCatching {
            // Because runCatching wraps the whole transaction, an exception from either the upsert
            // or the insert goes to onFailure.
            transactionRunner.run {
                junctionRepository.upsert(junction)
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        id = idFactory(),
                        areaId = segment.areaId,
                        segmentId = segment.id,
                        operation = GeometryOperation.ADD_JUNCTION,
                        afterJson = GeometryChangePayload.builder(null, draft.geometry),
                        appliedAt = now,
                        syncState = "LOCAL",
                        note = "语义相接：SPLICE@${"%.2f".format(Locale.US, chainageM)}m → $targetEndpoint",
                    ),
                )
            }
        }

        // The junction is appended to the in-memory list only after the transaction succeeds, and
        // changes are reloaded through loadChanges instead of being patched by hand.
        result.onSuccess {
            // 成功路径：重新加载变更记录、追加 junction 并给出"已连线"提示（不改几何）。
            val changes = loadChanges(segment.id)
            _state.update {
                it.copy(
                    junctions = it.junctions + junction,
                    changes = changes,
                    message = "已连线（语义相接 SPLICE，不改几何）",
                )
            }
        }.onFailure { e ->
            // 失败路径：给出"连线失败"提示。
            _state.update {
                // If the exception has no message, a generic fallback text is shown instead.
                it.copy(message = "连线失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /** 跑拓扑校验（原始几何 vs 编辑后几何；存在阻断项时 draft 保持不变）。 */
    fun runValidation() {
        val state = _state.value
        val draft = state.draft ?: return
        val issues = ModelingValidator.validate(
            original = draft.original,
            draft = draft.geometry,
            config = ModelingValidationConfig(),
            depthMm = state.segment?.burialDepthMm?.toLong(),
            junctions = state.junctions,
        )
        // Issues are stored whatever the outcome, and blocked only decides whether the draft is
        // marked validated and which message is shown.
        val blocked = ModelingValidator.hasError(issues)
        _state.update { s ->
            s.copy(
                // 通过则标记为已校验；存在阻断项则保持原样。
                draft = if (blocked) draft else draft.markValidated(),
                issues = issues,
                validationRun = true,
                message = if (blocked) "校验未通过：存在阻断项" else "校验通过",
            )
        }
    }

    /** 保存草稿：仅在内存态标记已保存并给出提示，不提交。 */
    fun saveDraft() {
        // Without a draft, neither the flag nor the message changes.
        if (_state.value.draft == null) return
        _state.update {
            it.copy(
                draftSaved = true,
                message = "草稿已保存（内存态·未提交，点「提交」才对服务器可见）",
            )
        }
    }


    /**
     * 提交草稿：几何未变化或存在阻断项时仅提示；否则保存几何、写入变更记录，
     * 并把关联井点的里程夹到新管长内。
     */
    fun submit() {
        // The launched coroutine also uses this snapshot, so the junctions and the manual-edit
        // flag are those seen at call time.
        val s = _state.value
        // With no draft or no segment loaded, submit returns silently and sets no message.
        val draft = s.draft ?: return
        val segment = s.segment ?: return
        if (ModelingLogic.isGeometryUnchanged(segment, draft.geometry)) {
            _state.update { it.copy(message = "几何未变化，无需提交") }
            return
        }
        // Checks the edited geometry against the draft's original; burial depth is passed as a
        // Long, or null when the segment has none.
        val issues = ModelingValidator.validate(
            draft.original,
            draft.geometry,
            ModelingValidationConfig(),
            segment.burialDepthMm?.toLong(),
            s.junctions,
        )
        // Any error-level issue switches to the VALIDATE tab, shows the issues and writes nothing.
        if (ModelingValidator.hasError(issues)) {
            _state.update {
                it.copy(
                    tab = ModelingTab.VALIDATE,
                    issues = issues,
                    validationRun = true,
                    message = "存在阻断项，无法提交",
                )
            }
            return
        }
        // The writes run asynchronously, so submit returns before the save finishes.
        workScope.launch {
            val now = clock()
            // One clock reading stamps both correctedAt and updatedAt, and the revision goes up by
            // one, for example from 3 to 4.
            val saved = segment.copy(
                planPolyline = ModelingLogic.pointsToRows(draft.geometry),
                geometrySource = GeometrySource.CORRECTED,
                revision = segment.revision + 1,
                surveyedAt = now,
                updatedAt = now,
            )
            // 手动改端点时不沿用草稿的定位质量信息
            val manual = s.manualEndpointEdit
            // An exception from any write skips the writes after it and goes to onFailure instead
            // of the success update.
            runCatching {
                pipelineRepository.upsertSegmentGeometry(saved)
                // The first payload is built from null to the original geometry and the second
                // from the original to the edited one. For a manual endpoint edit, the quality
                // fields become MANUAL and nulls.
                changeLogRepository.insert(
                    GeometryChangeRecord(
                        idFactory(),
                        segment.areaId,
                        segment.id,
                        ModelingLogic.inferOperation(draft.original, draft.geometry),
                        GeometryChangePayload.builder(null, draft.original),
                        GeometryChangePayload.builder(draft.original, draft.geometry),
                        if (manual) "MANUAL" else draft.rtkTier,
                        if (manual) null else draft.hdop,
                        if (manual) null else draft.satellites,
                        if (manual) null else draft.calibrationRef,
                        null,
                        appliedAt = now,
                        syncState = "LOCAL",
                    )
                )
                if (s.junctions.isNotEmpty()) {
                    // Length is converted from millimetres to metres, for example 12500 mm becomes
                    // 12.5 m, and each junction's chainage is clamped to it.
                    val lengthM = ModelingLogic.polylineLengthMm(draft.geometry) / 1000.0
                    for (junction in s.junctions) {
                        junctionRepository.upsert(
                            junction.copy(
                                chainageM = ModelingLogic.clampChainage(junction.chainageM, lengthM),
                                updatedAt = now,
                            )
                        )
                    }
                }
            }.onSuccess {
                // Reloads the change list so the history includes the record just written.
                val changes = loadChanges(segment.id)
                _state.update {
                    it.copy(
                        segment = saved,
                        draft = draft.markSaved(),
                        issues = emptyList(),
                        changes = changes,
                        message = "已提交：几何已落库并写入变更记录",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(message = "提交失败：" + (e.message ?: "未知错误")) }
            }
        }
    }

    /** 启动 AR 会话；未装 AR 或已启动时忽略。 */
    fun startArSession() {
        val runtime = arRuntime ?: return
        if (_state.value.arSessionStarted) return
        // The started flag is set only after create and resume succeed inside the coroutine.
        workScope.startArSession(runtime, this)
    }

    /** 暂停 AR 会话并清除叠加。 */
    fun pauseArSession() {
        val runtime = arRuntime ?: return
        if (!_state.value.arSessionStarted) return
        // Runs on the caller's thread: pause, then clear the overlay, then drop the anchors from
        // state.
        runtime.pause()
        runtime.clearOverlay()
        _state.update { it.copy(arSessionStarted = false, arOverlayItems = emptyList()) }
    }

    /** 销毁 AR 会话。 */
    fun destroyArSession() {
        val runtime = arRuntime ?: return
        // Destroy runs in the work scope and leaves arSessionStarted unchanged.
        workScope.destroyArSession(runtime)
    }

    /** AR 渲染器（未装 AR = null）。 */
    fun createArRenderer(rotationProvider: () -> Int): GLSurfaceView.Renderer? = arRuntime?.createGlRenderer(rotationProvider)

    /** 切换 AR 编辑模式（SELECT/MOVE/ADD）。 */
    fun setArEditMode(mode: ArEditMode) {
        // Each mode change replaces the current message with that mode's hint.
        _state.update { it.copy(arEditMode = mode, message = arModeHint(mode)) }
    }

    /** AR 模式的引导提示。 */
    private fun arModeHint(mode: ArEditMode): String = when (mode) {
        ArEditMode.SELECT -> "AR·选中：点按地面附近控制点"
        ArEditMode.MOVE -> "AR·移动：先选中控制点，再点按目标位置"
        ArEditMode.ADD -> "AR·新增：点按地面落一个新控制点"
    }

    /** 调整 AR 对位的偏航角。 */
    fun rotateAr(deltaDeg: Double) {
        // Rotation is ignored until a placement exists. For example, a yaw of 350 plus 20 becomes
        // 10.
        val placement = _state.value.arPlacement ?: return
        _state.update {
            it.copy(arPlacement = placement.copy(yawDeg = normalizeDeg(placement.yawDeg + deltaDeg)))
        }
        refreshArOverlay()
    }

    /** 重置对位，等待点按地面重新对齐。 */
    fun resetArPlacement() {
        // Clearing the placement leaves alignment to be rebuilt by the next ground tap, as the
        // message asks.
        arRuntime?.clearOverlay()
        _state.update {
            it.copy(
                arPlacement = null,
                arOverlayItems = emptyList(),
                message = "AR：点按地面重新建立段起点对齐",
            )
        }
    }

    /** 把角度归一到 [0, 360)；非有限值归零。 */
    private fun normalizeDeg(value: Double): Double =
        if (value.isFinite()) (value % 360.0 + 360.0) % 360.0 else 0.0

    /** 点按地面：请求 [ArRuntime] 在该屏幕位置落位。 */
    fun onArGroundTap(
        screenX: Double,
        screenY: Double,
    ) {
        // Coordinates are narrowed to Float; any placement result comes through the runtime, not
        // as a return value.
        arRuntime?.requestPlacement(Vec2(screenX.toFloat(), screenY.toFloat()))
    }
    /** 首次命中建立 AR 对齐；已对齐后按当前 AR 编辑模式处理点按。 */
    internal fun onArPlacement(event: PlacementEvent) {
        when (event) {
            PlacementEvent.NoHit ->
                _state.update { it.copy(message = "AR：未命中地面，请对准地面点按") }
            is PlacementEvent.Placed -> {
                // Without a draft there is nothing to align or edit, so a hit is dropped silently
                // and no message is set.
                val draft = _state.value.draft ?: return
                // The pose position is widened from float to double so it matches the scene and
                // plan math used by ModelingArEdit.
                val span = SceneSpan3(
                    event.pose.position.x.toDouble(),
                    event.pose.position.y.toDouble(),
                    event.pose.position.z.toDouble(),
                )
                val arPlacement = _state.value.arPlacement
                // The first hit after alignment is cleared only sets the alignment and never
                // edits. Its position becomes the placement origin, with 0.0 passed as the fourth
                // argument, so a user's first tap cannot move or add a point.
                if (arPlacement == null) {
                    _state.update {
                        it.copy(
                            arPlacement = ArPlacement(span.x, span.y, span.z, 0.0),
                            message = "AR 对齐已建立：可「选中/移动/新增」控制点",
                        )
                    }
                    // Draws the overlay right away so the user sees the draft anchored at the
                    // tapped spot.
                    refreshArOverlay()
                    return
                }
                // Maps the world hit back into the draft's plan space, using the draft's start
                // point together with the stored alignment.
                val point = ModelingArEdit.arToPlan(span, draft.startPoint(), arPlacement)
                val outcome = ModelingArEdit.applyTap(
                    _state.value.arEditMode,
                    draft,
                    point,
                    _state.value.selectedIndex,
                )
                // Select changes only the selection. Moved and Added replace the draft and
                // invalidate validation and the saved flag. Ignored and Rejected change only the
                // message.
                when (outcome) {
                    ArTapOutcome.Ignored ->
                        _state.update { it.copy(message = "AR：草稿几何不足，无法编辑") }
                    is ArTapOutcome.Select -> {
                        _state.update {
                            it.copy(
                                selectedIndex = outcome.index,
                                message = "AR：已选中控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Moved -> {
                        // Checked against the draft as it was before the move. The flag is then
                        // OR-ed in, so once an endpoint is moved manualEndpointEdit stays true
                        // until something else resets it.
                        val endpoint = ModelingNudge.isEndpoint(outcome.index, draft.pointCount)
                        _state.update {
                            // Clearing issues and resetting validationRun stops results computed
                            // for the old geometry from being shown for the new one. draftSaved is
                            // set to false because the geometry has changed since the last save.
                            it.copy(
                                draft = outcome.draft,
                                selectedIndex = outcome.index,
                                issues = emptyList(),
                                validationRun = false,
                                draftSaved = false,
                                manualEndpointEdit = it.manualEndpointEdit || endpoint,
                                message = "AR：已移动控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Added -> {
                        // Unlike a move, an added point does not set manualEndpointEdit, even when
                        // outcome.index is at an end of the draft.
                        _state.update {
                            it.copy(
                                draft = outcome.draft,
                                selectedIndex = outcome.index,
                                issues = emptyList(),
                                validationRun = false,
                                draftSaved = false,
                                message = "AR：已新增控制点 #" + outcome.index,
                            )
                        }
                        refreshArOverlay()
                    }
                    is ArTapOutcome.Rejected ->
                        _state.update { it.copy(message = "AR：" + outcome.message) }
                }
            }
        }
    }

    /** 按草稿与对齐重算 AR 覆盖物；任一缺失则清空覆盖物。 */
    internal fun refreshArOverlay() {
        // Both the draft and the alignment are needed to place tubes and markers in world space.
        // If either is missing, both the stored items and the runtime overlay are cleared, so they
        // stay in step.
        val arRuntime = arRuntime ?: return
        val draft = _state.value.draft
        val arPlacement = _state.value.arPlacement
        if (draft != null && arPlacement != null) {
            // The selected index is passed in so the overlay can show the current selection.
            // Burial depth is null when no segment is loaded.
            val items = ModelingArEdit.buildOverlay(
                draft.geometry,
                draft.startPoint(),
                arPlacement,
                _state.value.junctions,
                _state.value.segment?.burialDepthMm?.toLong(),
                _state.value.selectedIndex,
            )
            _state.update { it.copy(arOverlayItems = items) }
            // The state keeps the SceneItem list, while the runtime receives converted
            // OverlayItems. The second argument is always an empty list here.
            arRuntime.setOverlay(items.map { toOverlayItem(it) }, emptyList())
            return
        }
        _state.update { it.copy(arOverlayItems = emptyList()) }
        arRuntime.clearOverlay()
    }

    private fun toOverlayItem(item: SceneItem): OverlayItem {
        // The mapping is exhaustive. BOX and SPHERE both become MARKER, so the AR view does not
        // tell them apart.
        val kind = when (item.kind) {
            SceneKind.TUBE -> OverlayKind.TUBE
            SceneKind.PIN -> OverlayKind.PIN
            SceneKind.BOX, SceneKind.SPHERE -> OverlayKind.MARKER
        }
        // Coordinates and radius are narrowed from double to float for the AR API. Values far from
        // the origin lose precision in this step.
        return OverlayItem(
            item.id,
            kind,
            item.points.map { Vec3(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) },
            item.radiusM.toFloat(),
            item.colorArgb,
        )
    }

    /**
     * Clears the one-shot message so the same text is not shown again after the UI has displayed
     * it.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    /** 信号读数文本。 */
    fun signalText(): String {
        // Falls back in stages: no session gives the waiting text, and a session without a signal
        // describes SignalQuality.EMPTY. A missing pose is treated as PositionQuality.INVALID when
        // choosing the fix tier.
        val s = _state.value.session ?: return "等待 RTK"
        val signal = s.signal ?: return SignalQuality.describe(SignalQuality.EMPTY)
        val tier = FixTier.of(s.pose?.quality ?: PositionQuality.INVALID)
        return SignalQuality.describe(
            SignalSnapshot(
                tier = tier,
                satellites = signal.satellitesUsed,
                hdop = signal.hdop?.toDouble(),
                baselineM = signal.baselineM?.toDouble(),
                cn0 = signal.maxCn0?.toDouble(),
            )
        )
    }

    /** RTK 通道说明文本；未传会话时取当前状态中的会话。 */
    fun channelNote(session: SessionState?): String {
        // The order of checks matters. Absence of the engine is reported before anything about the
        // session, and a session that exists but is not running is reported before its channel
        // state.
        if (rtkSessionEngine == null) return "RTK 会话未接入"
        val s = session ?: _state.value.session
        if (s == null || !s.running) return "等待 RTK：会话未启动"
        // For NOT_CONFIGURED and FAILED, the channel's own detail text replaces the default
        // wording when one is present.
        return when (s.channel.state) {
            RtkChannelState.NOT_CONFIGURED ->
                "等待 RTK：${s.channel.detail ?: "未配置真实通道"}"
            RtkChannelState.IDLE -> "等待 RTK：通道已配置待启动"
            RtkChannelState.CONNECTING -> "等待 RTK：通道连接中"
            RtkChannelState.CONNECTED -> "RTK 通道已连接"
            RtkChannelState.FAILED ->
                "等待 RTK：${s.channel.detail ?: "通道失败"}"
        }
    }

    /**
     * Turns a persisted change record into a display row, replacing the operation enum with a
     * label and the epoch millis with a formatted time.
     */
    private fun GeometryChangeRecord.toRow() = ChangeRow(
        id,
        operationLabel(operation),
        operator,
        formatTime(appliedAt),
        rtkTier,
    )

    /**
     * An exhaustive when, so adding a GeometryOperation value will not compile until it is given a
     * label here.
     */
    private fun operationLabel(op: GeometryOperation): String = when (op) {
        GeometryOperation.CREATE_SEGMENT -> "新建段"
        GeometryOperation.RESURVEY_ENDPOINT -> "端点重定位"
        GeometryOperation.INSERT_VERTEX -> "插入顶点"
        GeometryOperation.DELETE_VERTEX -> "删除顶点"
        GeometryOperation.SET_GEOMETRY -> "整段替换"
        GeometryOperation.ADD_JUNCTION -> "新增挂接点"
        GeometryOperation.REMOVE_JUNCTION -> "移除挂接点"
        GeometryOperation.SET_ATTRIBUTES -> "属性编辑"
        GeometryOperation.SET_SEGMENT_ENDPOINTS -> "起终管点关联"
    }

    /**
     * Always formats in a fixed +08:00 offset, whatever the device time zone. For example, epochMs
     * = 0 gives "1970-01-01 08:00". A new formatter is built on each call, so no SimpleDateFormat
     * instance is shared between calls.
     */
    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT+08:00") }.format(Date(epochMs))

    /**
     * The defaults describe the screen before anything loads: loading is true, there is no segment
     * or draft, the mode is EDIT in PLAN view on the ENDPOINTS tab, zoom is 1.0 with zero pan, and
     * the fit tolerance is 0.15 m.
     */
    data class UiState(
        val loading: Boolean = true,
        val segments: List<SegmentOption> = emptyList(),
        val filter: String = "",
        val segmentId: String? = null,
        val segmentName: String = "",
        val segment: PipelineSegment? = null,
        val draft: ModelingDraft? = null,
        val junctions: List<SegmentJunction> = emptyList(),
        val nodes: List<PipelineNode> = emptyList(),
        /** 属性表单。 */
        val attribute: AttributeFormState? = null,
        /** 平面图当前选中 segCP 下标；null 无选中。 */
        val selectedIndex: Int? = null,
        val mode: ModelingMode = ModelingMode.EDIT,
        val viewMode: ModelingViewMode = ModelingViewMode.PLAN,
        val tab: ModelingTab = ModelingTab.ENDPOINTS,
        /** 当前线段的基准变换。 */
        val baseTransform: PlanViewTransform? = null,
        /** 平面图交互状态（缩放 / 平移）。 */
        val zoom: Double = 1.0,
        val panX: Double = 0.0,
        val panY: Double = 0.0,
        val issues: List<ValidationIssue> = emptyList(),
        /** 是否已做过一次校验；未校验时不算阻断。 */
        val validationRun: Boolean = false,
        val changes: List<ChangeRow> = emptyList(),
        val sampling: Endpoint? = null,
        val samplingAction: SamplingAction = SamplingAction.RESET,
        /** 终点采样结果。 */
        val sampled: EndpointSample? = null,
        /** 中间点增删开关。 */
        val addVertexArmed: Boolean = false,
        val addTarget: AddTarget = AddTarget.INTERIOR,
        /** 草稿是否已保存。 */
        val draftSaved: Boolean = false,
        /** 用户手动输入终点经纬度时为 true。 */
        val manualEndpointEdit: Boolean = false,
        val walking: Boolean = false,
        val controlConfig: ControlPointConfig = ControlPointConfig(),
        val fitToleranceM: Double = 0.15,
        /** 3D 场景元素。 */
        val sceneItems: List<SceneItem> = emptyList(),
        /** 场景几何包围盒。 */
        val sceneBounds: SceneBounds? = null,
        /** 场景地理原点。 */
        val sceneGeoOrigin: GeoOrigin? = null,
        /** 当前草稿的拓扑视图数据。 */
        val topology: TopologyViewData? = null,
        /** 拓扑原点（mm）。 */
        val topologyOriginMm: PlanPoint? = null,
        /** 3D 场景相机。 */
        val sceneCamera: PreviewCamera = DEFAULT_SCENE_CAMERA,
        /** 当前设备会话状态。 */
        val session: SessionState? = null,
        /** AR 是否可用。 */
        val arAvailable: Boolean = false,
        /** AR 会话是否已启动。 */
        val arSessionStarted: Boolean = false,
        /** AR 放置点；非空即已放置。 */
        val arPlacement: ArPlacement? = null,
        val arEditMode: ArEditMode = ArEditMode.SELECT,
        val arOverlayItems: List<SceneItem> = emptyList(),
        val areaName: String = "",
        /** 当前分支状态。 */
        val branch: BranchState? = null,
        /** 待确认的连接目标。 */
        val pendingConnect: PendingConnect? = null,
        val message: String? = null,
    ) {
        // True as soon as any placement is stored, so clearing arPlacement to null is the only way
        // to mark AR as not placed.
        val arPlaced: Boolean get() = arPlacement != null
        // The branches are checked in order, so a SAVED draft always shows as submitted, and a
        // saved draft wins over VALIDATED. For example, a VALIDATED draft with draftSaved true
        // shows the "draft saved" label.
        val statusLabel: String get() = when {
            draft == null -> "未选中"
            draft.state == DraftState.SAVED -> "已提交"
            draftSaved -> "草稿已存·未提交"
            draft.state == DraftState.VALIDATED -> "已校验·未提交"
            else -> "草稿·未提交"
        }
        /** 是否有未提交的修改：草稿位置变了 / 存在本地分支编辑 / 属性表单 dirty。 */
        val hasUncommittedWork: Boolean
            get() {
                // With no draft the result is false, even if the attribute form is dirty or a
                // branch is set.
                val d = draft ?: return false
                // Compares with equals, so geometry that is edited and then moved back to the
                // original counts as clean again.
                val geomDirty = d.geometry != d.original
                // A missing attribute form counts as not dirty.
                val attrDirty = attribute?.dirty ?: false
                // Any non-null branch counts as uncommitted, whatever it contains.
                val branchUncovered = branch != null
                return geomDirty || attrDirty || branchUncovered
            }
        /** 已校验且存在错误时阻断提交。 */
        val submitBlocked: Boolean get() = validationRun && ModelingValidator.hasError(issues)
        // Counts only ERROR-severity issues, and only after validation has run, matching the
        // submit gate. For example, two errors and one warning give 2 after validation and 0
        // before it.
        val errorCount: Int get() = if (validationRun) issues.count { it.severity == ValidationSeverity.ERROR } else 0
    }

    companion object {
        private const val TOPOLOGY_MAP_CENTER_LAT = 35.581667
        private const val TOPOLOGY_MAP_CENTER_LNG = 109.254444

        /**
         * The default view looks at the origin from 100 units away, with a 315° yaw, a 35°
         * downward pitch and a 45° vertical field of view.
         */
        val DEFAULT_SCENE_CAMERA = PreviewCamera(
            target = SceneSpan3(0.0, 0.0, 0.0),
            distanceM = 100.0,
            azimuthDeg = 315.0,
            pitchDeg = 35.0,
            fovYDeg = 45.0,
        )
        /**
         * The zoom limits span a 200-fold range, from 0.2 up to 40.0.
         */
        const val MIN_ZOOM = 0.2
        const val MAX_ZOOM = 40.0

        /** 采样间隔与采样窗口（毫秒） */
        const val SAMPLE_INTERVAL_MS = 50L
        /**
         * A 400 ms window at one sample every 50 ms holds at most 8 samples.
         */
        const val SAMPLE_WINDOW_MS = 400L
        /** 手动点的 tier 标记 */
        const val MANUAL_RTK_TIER = "MANUAL"
        /**
         * This is the fixed screen title text.
         */
        const val TITLE = "现场纠偏"
        /** 场景诊断 tag */
        private const val SCENE_DIAG_TAG = "ModelingScene"
        /** 默认分支短段长度（毫米） */
        const val DEFAULT_BRANCH_STUB_MM = 1000L
        /** 顶点 id 前缀 */
        const val VERTEX_ID_PREFIX = "v"
    }
}
