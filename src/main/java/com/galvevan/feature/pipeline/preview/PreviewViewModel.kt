/*
 * Pure helpers for preview scene items: they widen tube items into offset copies, read a kV level
 * from a circuit name, and pick a colour from that nullable level.
 *
 * Holds the preview screen's UI state in a StateFlow seeded from display preferences, and drives a
 * camera controller that starts from a fixed default camera. On creation it begins copying the
 * controller's camera into that state and the proximity check, then calls refresh(). Private fields cache key
 * points, ledger devices, inspections and lookup maps for the class's methods to share.
 *
 * Holds the preview screen's state in one StateFlow and turns user actions into state changes and
 * camera updates. Demo import runs in viewModelScope: it reads the asset, hands the text to the
 * import use case, and on success passes a count summary to refresh. Reader and import failures
 * clear isWorking and set a message instead. Fits and gestures all drive a single
 * PreviewCameraController, and each clears cameraOverride first. The last measured viewport aspect
 * is kept, so later fits reuse it.
 *
 * Keeps the whole preview screen state in one UiState flow and changes it only through
 * copy-on-update, so observers always see a consistent snapshot. A tap passes through outlier
 * removal, optional chain merging, a screen-space pick with a camera-pick fallback, and then
 * resolution to a member segment. Editing geometry and toggling kinds rebuild renderItems from the
 * scene with the current filters. focus does not move the camera itself: it emits a
 * CameraTransition that the view plays and then clears with consumeTransition, while applyCamera
 * pushes a camera to the controller.
 *
 * Holds the pipeline preview screen state in one `StateFlow` and rebuilds the drawable scene items
 * whenever a filter, colouring mode, depth range, vertical scale or trench-spread setting changes.
 * Each action runs inside `_state.update` and derives the new item list from the state it is
 * given. `computeItems` filters by medium, kind and depth, then recolours. It next applies the
 * optional spread and finally the vertical exaggeration. Render settings and pipe render mode go
 * through `displayPreferences`, so they survive a new view model.
 *
 * Turns a 3D preview scene into planar key points for a proximity detector, and turns the camera
 * target into a nearest-node notice in the UI state. When the detector also announces a node, and
 * auto-popup is on and nothing is pinned, the matching scene item is selected as if it were
 * tapped. Everything is written into one state flow through copy-updates. Helpers build the item's
 * detail text and inspection history rows with GMT+08:00 timestamps.
 *
 * Turns a parsed geo scene and its render dataset into the preview screen's state, and loads an
 * elevation model on demand. applyGeoAssetScene works out each segment's endpoint names, reloads
 * ledger devices and inspections, rebuilds key points, colours, area groups and point candidates,
 * then publishes everything in one update to _state. All the caches it fills are replaced together
 * on each call, so they always describe the scene most recently applied.
 *
 * Holds the state model and pure helper functions for a pipeline scene preview: the selected area,
 * camera, filters, selection, colouring options and status texts all travel together in one
 * immutable UiState. The companion functions keep no state. They turn scene items into a length
 * label, pick a default work area from the options, and decide the ARGB colour of each rendered
 * item. Colour choice follows a fixed precedence that a caller passes in as flags plus a line-key
 * colour map.
 *
 * Defines the preview screen's view model and the single immutable state record for everything the
 * 3D preview shows. That covers the scene and render list, camera and transition, kind, medium and
 * depth filters, selection and popup data, search results, menu and render options, GPS tracking
 * notices, review history and geo-anchoring status.
 */
package com.galvevan.feature.pipeline.preview

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.common.Outcome
import com.galvevan.core.common.valueOrNull
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.field.KeyPoint
import com.galvevan.core.domain.field.ProximityConfig
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.EndpointSegment
import com.galvevan.core.domain.preview.PickHit
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.PreviewEditOverlay
import com.galvevan.core.domain.preview.buildEndpointSegmentLabels
import com.galvevan.core.domain.preview.depthModulatedColorArgb
import com.galvevan.core.domain.preview.exaggerateElevation
import com.galvevan.core.domain.preview.filterByDepthRange
import com.galvevan.core.domain.preview.nearestScreenDistancePx
import com.galvevan.core.domain.preview.normalizeDepthRange
import com.galvevan.core.domain.preview.pick
import com.galvevan.core.domain.preview.pickByScreen
import com.galvevan.core.domain.preview.resolveChainMember
import com.galvevan.core.domain.preview.scaledVertically
import com.galvevan.core.domain.preview.shiftPolylineXZ
import com.galvevan.core.domain.preview.withoutOutlierTubes
import com.galvevan.core.domain.render.LinePalette
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.routemenu.RouteSectionSpec
import com.galvevan.core.domain.scene3d.AssetGeoSceneLoader
import com.galvevan.core.domain.scene3d.CameraFit
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.ElevationModelParser
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.GeoScene
import com.galvevan.core.domain.scene3d.GeoSceneBuilder
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneDataset
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneLink
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.VerticalScale
import com.galvevan.core.domain.scene3d.filter
import com.galvevan.core.domain.scene3d.planarLengthM
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.domain.search.PointCandidates
import com.galvevan.core.domain.search.PointType
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewCameraController
import com.galvevan.core.gl.PreviewRenderConfig
import com.galvevan.core.gl.buildChainedDisplay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.ranges.ClosedRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * 对每条至少含两个点的管类 [SceneKind.TUBE] 在 XZ 平面按 -2..2 平移出 5 份复制，
 * 宽度分别对应 120 / 150 / 185 / 240 / 300（mm）[SceneItem.width]（= mm/2000）。
 * 非管类场景项原样保留，复制出的管线追加在其后。
 */
internal fun expandTrenchDemo(items: List<SceneItem>): List<SceneItem> {
    val tubes = items.filter { it.kind == SceneKind.TUBE && it.points.size >= 2 }
    // When there is no valid tube, the input is returned untouched. Otherwise, tube items with
    // fewer than two points appear in neither filtered list, so they drop out.
    if (tubes.isEmpty()) return items
    val widthsMm = listOf(120, 150, 185, 240, 300)
    val widthsMeters = widthsMm.map { it.toDouble() / 2000.0 }
    val offsets = listOf(-2.0, -1.0, 0.0, 1.0, 2.0)
    val expanded = buildList<SceneItem> {
        tubes.forEach { tube ->
            offsets.forEachIndexed { index, offset ->
                val polyline = tube.points.map { Triple(it.x, it.y, it.z) }
                val shifted = shiftPolylineXZ(polyline, offset)
                add(
                    tube.copy(
                        id = if (index == 0) tube.id else "${tube.id}#$index",
                        points = shifted.map { (x, y, z) -> SceneSpan3(x, y, z) },
                        radiusM = widthsMeters[index]
                    )
                )
            }
        }
    }
    val others = items.filter { it.kind != SceneKind.TUBE }
    return others + expanded
}

/**
 * 从线路名称中提取电压等级（形如「10千伏」「35kV」），取整后返回 kV 数值；
 * 未匹配时 [medium] 为 "ELECTRIC" 返回 10，否则返回 null。
 */
internal fun inferVoltageKv(circuit: String?, medium: String?): Int? {
    val json = circuit.orEmpty()
    val match = Regex("""(\d+(?:\.\d+)?)\s*(?:千伏|kV|KV)""").find(json)
    // Only the first match counts. "10.5千伏" gives 10.5, which is truncated to 10, and lowercase
    // "kv" does not match.
    if (match != null) return match.groupValues[1].toDoubleOrNull()?.toInt()
    return if (medium == "ELECTRIC") 10 else null
}

/** 按电压等级取颜色（ARGB）：≥35kV 橙红、≥10kV 琥珀、≥1kV 浅蓝、更低为蓝，未知为灰。 */
internal fun voltageColorArgb(voltageKv: Int?): Int = when {
    // Branches are checked from the top down, so 35 gets the ≥35 colour rather than the ≥10 one.
    // Zero and negative values reach the last branch.
    voltageKv == null -> 0xFF9E9E9E.toInt()
    voltageKv >= 35 -> 0xFFFF7043.toInt()
    voltageKv >= 10 -> 0xFFFFC107.toInt()
    voltageKv >= 1 -> 0xFF4FC3F7.toInt()
    else -> 0xFF29B6F6.toInt()
}

/**
 * Holds the preview screen state. The three nullable dependencies are optional: a null ledger or
 * inspection repository leaves that list empty, and a null geoSceneLoader skips the room segment
 * read, although geoAsset is still called with an empty list.
 */
/**
 * The controller receives cameras only through applyCamera, and proximity is reset whenever auto
 * popup is switched.
 */
/**
 * Every dependency defaults to null, and a missing one switches its feature off rather than
 * failing: no ledger repositories means empty ledger lists, and no reader means no elevation
 * model.
 */
/**
 * Ledger, elevation and geo-scene sources are nullable and default to null, so the view model can
 * be built without them; display preferences default to an in-memory store.
 */
class PreviewViewModel(
    private val areaRepository: AreaRepository,
    internal val pipelineRepository: PipelineRepository,
    private val importUseCase: ImportPipelineExchangeUseCase,
    private val demoAssetReader: suspend () -> String,
    private val ledgerRepository: LedgerRepository? = null,
    private val ledgerInspectionRepository: LedgerInspectionRepository? = null,
    private val elevationAssetReader: (suspend () -> String?)? = null,
    internal val geoSceneLoader: AssetGeoSceneLoader? = null,
    internal val geoBridge: GeoBridge = DefaultGeoBridge(),
    // 用户显示设置的持久化抽象。
    private val displayPreferences: PreviewDisplayPreferences =
        InMemoryPreviewDisplayPreferences(),
) : ViewModel() {
        companion object {
                private const val BASEMAP_DIAG_TAG = "BasemapDiag"
                private const val PICK_DIAG_TAG = "PICK_DIAG"
                const val BADGE = "预览模式（无定位）"

        internal const val POSITION_NOTE = "无 RTK 定位：以视角中心判定关键点"
        /**
         * Tap hit tolerance in screen pixels; the fallback tolerance is wider, 96 px against 72
         * px.
         */
        internal const val TAP_TOLERANCE_PX = 72.0
        internal const val TAP_FALLBACK_TOLERANCE_PX = 96.0
        private const val INSPECTION_CANDIDATE_LIMIT = 100_000
        /**
         * Camera distance bounds are in metres and pitch bounds in degrees; the default camera's
         * 100 m distance and 35° pitch both lie inside them.
         */
        private const val MIN_DISTANCE_M = 2.0
        private const val MAX_DISTANCE_M = 20_000.0
        private const val MIN_PITCH_DEG = 5.0
        private const val MAX_PITCH_DEG = 85.0
        /**
         * Looks at the scene origin from 100 m away, with yaw 315°, pitch 35° and a 45° vertical
         * field of view.
         */
        // A single shared instance that serves as the camera default in UiState and the controller.
        val DEFAULT_CAMERA: PreviewCamera = PreviewCamera(
            target = SceneSpan3(0.0, 0.0, 0.0),
            distanceM = 100.0,
            azimuthDeg = 315.0,
            pitchDeg = 35.0,
            fovYDeg = 45.0
        )

        /** 管线的平面长度行；非管线或长度无效时为 null。 */
        fun segmentLengthLine(item: SceneItem): String? {
            // Only tube items get a length line; every other kind returns null immediately.
            if (item.kind != SceneKind.TUBE) return null
            val planarLengthM = planarLengthM(item.points)
            // Infinite, NaN, zero and negative lengths all give null, so a degenerate tube shows
            // no length instead of a bogus number.
            if (planarLengthM.isInfinite() || planarLengthM.isNaN() || planarLengthM <= 0.0) return null
            // Locale.US forces a dot as the decimal separator, so 12.345 becomes "长度：12.3 m"
            // whatever the device locale is.
            return "长度：" + String.format(Locale.US, "%.1f", planarLengthM) + " m"
        }

        /** 优先取 [preferredId] 对应的作业区，否则取管段最多者，再否则取第一个。 */
        fun chooseDefaultArea(options: List<AreaOption>, preferredId: String?): AreaOption? =
            options.firstOrNull { it.id == preferredId }
                ?: options.maxByOrNull { it.segmentCount }
                ?: options.firstOrNull()

        /** 着色优先级：按电压（管线）> 按线路（管线且有线路键）> 按深度调制基色。 */
        fun itemColor(
            colorByLine: Boolean,
            colorByVoltage: Boolean,
            kind: SceneKind,
            lineKey: String?,
            lineColorByKey: Map<String, Int>,
            baseColorArgb: Int,
            depthM: Double,
            circuit: String? = null,
            medium: String? = null,
        ): Int = when {
            // The voltage flag wins for tubes even when colorByLine is also on, and it ignores
            // lineKey completely.
            colorByVoltage && kind == SceneKind.TUBE ->
                voltageColorArgb(inferVoltageKv(circuit, medium))
            // A tube with a line key takes its colour from the map, or from LinePalette when the
            // map has no entry for that key.
            colorByLine && kind == SceneKind.TUBE && lineKey != null ->
                lineColorByKey[lineKey] ?: LinePalette.colorFor(lineKey)
            else -> depthModulatedColorArgb(baseColorArgb, depthM)
        }
    }


    /**
     * A separate loaded flag is needed because null is a valid cached result; without it, a
     * missing or bad model would be read again on every call.
     */
    private var elevationLoaded = false
    private var elevationModel: ElevationModel? = null
    private var viewportKnown = false

    /**
     * Preferences are read once, when the view model is constructed. The first state reads render
     * config and pipe render mode from preferences, and starts with trench spread on.
     */
    internal val _state = MutableStateFlow(
        UiState(
            renderConfig = displayPreferences.load(),
            pipeRenderMode = displayPreferences.loadPipeRenderMode(),
            trenchSpread = true,
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val controller = PreviewCameraController(DEFAULT_CAMERA)
    private var viewportAspect = 1.0
    private val proximity = ProximityDetector(ProximityConfig())
    private var keyPoints: List<KeyPoint> = emptyList()
    private var ledgerDevices: List<LedgerDevice> = emptyList()
    private var ledgerInspections: List<LedgerInspection> = emptyList()
    private var circuitByLedger: Map<String, String> = emptyMap()
    private var lineColorByKey: Map<String, Int> = emptyMap()
    /** segment 名称 → (起点管点名, 终点管点名)。 */
    private var segmentEndpointNames: Map<String, Pair<String?, String?>> = emptyMap()

    /**
     * Property initializers and init blocks run in declaration order, so _state and controller
     * already exist when this block uses them.
     */
    init {
        // 跟随相机变化同步界面状态。
        viewModelScope.launch {
            // Runs in viewModelScope until the view model is cleared; each emitted camera replaces
            // only the camera, leaving every other state field unchanged, and feeds the proximity
            // check.
            controller.current.collect { camera ->
                _state.update { it.copy(camera = camera) }
                updateProximity(camera)
            }
        }
        refresh()
    }

    /**
     * segmentCount is the ranking value that chooseDefaultArea uses when no preferred id matches.
     */
    data class AreaOption(
        val id: String,
        val name: String,
        val segmentCount: Int,
    )

    /**
     * A camera move described by its start and end poses.
     */
    data class CameraTransition(
        val from: PreviewCamera,
        val to: PreviewCamera,
    )

    data class HistoryRecord(
        val id: String,
        val timeText: String,
        val status: String?,
        val detail: String?,
    )

    data class ProximityNotice(
        val itemId: String,
        val name: String,
        val distanceM: Double,
    )

    /**
     * The defaults describe a loading screen with no scene, all kinds visible, the default camera
     * and no selection.
     */
    data class UiState(
        val loading: Boolean = true,
        /** 演示数据导入进行中。 */
        val isWorking: Boolean = false,
        val mode: PreviewMode = PreviewMode.THREE_D,
        val scene: Scene3D? = null,
        val renderItems: List<SceneItem> = emptyList(),
        val camera: PreviewCamera = DEFAULT_CAMERA,
        /** 可见类别（默认全开）。 */
        val visibleKinds: Set<SceneKind> = SceneKind.entries.toSet(),
        val visibleMediums: Set<String> = emptySet(),
        val mediumOptions: List<String> = emptyList(),
        val depthRangeM: ClosedRange<Double>? = null,
        val trenchSpread: Boolean = false,
        val selected: PickHit? = null,
        val selectedMeta: String? = null,
        val transition: CameraTransition? = null,
        val areas: List<AreaOption> = emptyList(),
        val selectedAreaId: String? = null,
        val searchPoints: List<PointCandidate> = emptyList(),
        val menu: RouteMenu = RouteMenu(),
        val renderConfig: PreviewRenderConfig = PreviewRenderConfig(),
        val chainDisplay: Boolean = true,
        val pipeRenderMode: PipeRenderMode = PipeRenderMode.DEFAULT,
        /** 管线按线路分色。 */
        val colorByLine: Boolean = true,
        /** 按电压等级给管线段着色（优先于按线路分色）。 */
        val colorByVoltage: Boolean = false,
        val autoPopup: Boolean = true,
        val pinned: Boolean = false,
        val nearby: ProximityNotice? = null,
        val positionNote: String = "无 RTK 定位：以视角中心判定关键点",
        val showHistory: Boolean = false,
        val history: List<HistoryRecord> = emptyList(),
        /** 预览徽标。 */
        val badge: String = "预览模式（无定位）",
        val message: String? = null,
        val geoOrigin: GeoOrigin? = null,
        val geoRegistered: Boolean = false,
        val geoFallbackReason: String? = null,
        val cameraFit: CameraFit? = null,
        val cameraBounds: SceneBounds? = null,
        /** 手势拾取用相机覆盖；任一相机变化时清空。 */
        val cameraOverride: PreviewCamera? = null,
    )

    /**
     * Rebuilds the whole preview in a viewModelScope coroutine. A loaded geo asset scene wins and
     * ends the run; otherwise the area path loads nodes and segments, builds the scene and ledger
     * data, and publishes them. The message argument always ends up in state.error, on every path
     * that publishes state here.
     */
    fun refresh(message: String? = null) {
        viewModelScope.launch {
            // Any exception from roomSegments is swallowed and treated as no segments, so a failed
            // room read never stops the refresh.
            val segs = if (geoSceneLoader == null) emptyList() else runCatching {
                withContext(Dispatchers.IO) { roomSegments() }
            }.getOrDefault(emptyList())

            // geoAsset receives the room segments, which source.replacedSegments reports on when
            // logging. Only a Loaded result short-circuits; a Fallback or any other result
            // continues to the area-based build below.
            val source = withContext(Dispatchers.IO) { geoAsset(segs) }
            if (source is AssetGeoSceneLoader.Result.Loaded) {
                Log.i("BasemapDiag", "preview geometry: asset=${source.dataset.segments.size} replaced=${source.replacedSegments} source=room")
                applyGeoAssetScene(source.geoScene, source.dataset, message, segs)
                return@launch
            }
            if (source is AssetGeoSceneLoader.Result.Fallback) {
                Log.i("BasemapDiag", "geo scene: fallback flat (reason=${source.reason})")
            }
            // A failing area read counts the same as having no areas.
            val areas = runCatching { areaRepository.list() }.getOrDefault(emptyList())
            // With no areas, the ledger lists and key points are cleared and the proximity
            // detector is reset so that no stale data from an earlier run remains. The scene,
            // menu, candidates and geo fields are also emptied, and geoFallbackReason is set to a
            // fixed text.
            if (areas.isEmpty()) {
                ledgerDevices = emptyList()
                ledgerInspections = emptyList()
                keyPoints = emptyList()
                proximity.reset()
                _state.update {
                    it.copy(
                        loading = false,
                        scene = null,
                        isWorking = false,
                        renderItems = emptyList(),
                        selected = null,
                        selectedMeta = null,
                        areas = emptyList(),
                        selectedAreaId = null,
                        menu = RouteMenu(),
                        searchPoints = emptyList(),
                        geoRegistered = false,
                        geoOrigin = null,
                        geoFallbackReason = "no geo data: fallback flat",
                        cameraFit = null,
                        cameraBounds = null,
                        message = message,
                    )
                }
                return@launch
            } else {
                // segmentsOf is called once per area just to count segments for the picker, and a
                // failure counts as 0. The selected area's segments are read again below.
                val areaOptions = areas.map {
                    val count = runCatching { pipelineRepository.segmentsOf(it.id).size }.getOrDefault(0)
                    AreaOption(it.id, it.name, count)
                }
                // The current selectedAreaId from state is passed in, so the area chosen depends
                // on what was selected before this refresh.
                val selected = chooseDefaultArea(areaOptions, _state.value.selectedAreaId)
                // areas is non-empty in this branch, and the chosen option is looked up by id to
                // get the full area object.
                val selectedArea = areas.first { it.id == selected!!.id }
                val areaNodes = pipelineRepository.nodesOf(selectedArea.id)
                val areaSegments = pipelineRepository.segmentsOf(selectedArea.id)
                val nodeNameById = areaNodes.associate { it.id to it.name }
                val firstSegPoly = areaSegments.firstOrNull()?.planPolyline?.size
                val firstNode = areaNodes.firstOrNull()
                Log.i("TRENCH_DEBUG", "build map: segments=${areaSegments.size} nodes=${areaNodes.size} firstSegPoly=$firstSegPoly firstNode=${firstNode?.name}/${firstNode?.planXmm},${firstNode?.planYmm}")

                // 最近接點名：平面距離 100 m 內才採用，否則 null。
                fun nearestNodeName(nodes: List<PipelineNode>, x: Double, y: Double): String? {
                    // Linear scan over every node, comparing squared distances so no square root
                    // is needed.
                    var best: String? = null
                    var bestDistSq = Double.MAX_VALUE
                    for (node in nodes) {
                        // Node plan coordinates are stored in millimetres, so they are converted
                        // to metres before comparing with x and y, which are already in metres.
                        val dx = node.planXmm / 1000.0 - x
                        val dy = node.planYmm / 1000.0 - y
                        val distSq = dx * dx + dy * dy
                        if (distSq < bestDistSq) {
                            best = node.name
                            bestDistSq = distSq
                        }
                    }
                    // 10000 is 100 m squared. For example, a nearest node at (120000 mm, 0) seen
                    // from (0, 0) gives dx = 120 and distSq = 14400, which is above the limit, so
                    // the result is null.
                    return if (bestDistSq <= 10000.0) best else null
                }

                // Each segment's start and end names come from buildEndpointSegmentLabels, using
                // the node ids, the id-to-name map and the nearest-node lookup. The returned
                // labels are reduced to a (start, end) pair keyed by segment name.
                segmentEndpointNames = buildEndpointSegmentLabels(
                    areaSegments.map {
                        // Endpoint coordinates come from the first and last polyline points,
                        // divided from mm into m, so a first point of [1500, 2500] gives 1.5 and
                        // 2.5. A missing point, or one with fewer than two components, gives NaN.
                        EndpointSegment(
                            it.name,
                            it.planPolyline.firstOrNull()?.takeIf { p -> p.size >= 2 }?.get(0)?.div(1000.0) ?: Double.NaN,
                            it.planPolyline.firstOrNull()?.takeIf { p -> p.size >= 2 }?.get(1)?.div(1000.0) ?: Double.NaN,
                            it.planPolyline.lastOrNull()?.takeIf { p -> p.size >= 2 }?.get(0)?.div(1000.0) ?: Double.NaN,
                            it.planPolyline.lastOrNull()?.takeIf { p -> p.size >= 2 }?.get(1)?.div(1000.0) ?: Double.NaN,
                            it.startNodeId,
                            it.endNodeId,
                        )
                    },
                    nodeNameById,
                    { x, y -> nearestNodeName(areaNodes, x, y) },
                ).mapValues { (_, labels) -> labels.start to labels.end }
                // A diagnostic log for one named segment only, with no effect on state.
                areaSegments.firstOrNull { it.name == "CBL-115-01" }?.let { s ->
                    val pair = segmentEndpointNames[s.name]
                    Log.i("TRENCH_DEBUG", "seg=${s.name} poly=${s.planPolyline.size} nodes=${areaNodes.size} start=${pair?.first} end=${pair?.second}")
                }
                // Elevation is read on the IO dispatcher and then passed into the scene build,
                // which runs on Default because it is CPU work.
                val elev = withContext(Dispatchers.IO) { elevation() }
                val geo = withContext(Dispatchers.Default) { geo(areaSegments, areaNodes, elev) }
                val scene = geo.scene
                if (geo.fallbackFlat) {
                    Log.i("BasemapDiag", "no geo data: fallback flat")
                    Log.i("BasemapDiag", geo.diagnostic())
                } else Log.i("BasemapDiag", geo.diagnostic())

                // 維度過濾目錄：以 medium 去重並排序。
                val present = scene.items.mapNotNull { it.meta?.medium }.distinct().sorted()

                // 巡檢設備與巡檢紀錄：無 repository 或讀取失敗時為空。
                ledgerDevices = ledgerRepository?.let { repo ->
                    runCatching { repo.list() }.getOrDefault(emptyList())
                }.orEmpty()
                // A failed read gives an empty list, and 100000 caps how many recent inspections
                // are loaded.
                ledgerInspections = ledgerInspectionRepository?.let { repo ->
                    runCatching { repo.recent(100000) }.getOrDefault(emptyList())
                }.orEmpty()

                // This order matters: the circuit map is built from the freshly loaded
                // ledgerDevices, and the line colours are built from that circuit map.
                circuitByLedger = RouteMenuBuilder.circuitByLedgerId(ledgerDevices)
                lineColorByKey = buildLineColors(circuitByLedger)
                keyPoints = nodeKeyPoints(scene)
                // The detector is reset right after keyPoints is replaced, so later proximity
                // checks start fresh against the new points.
                proximity.reset()

                // visibleKinds, verticalScale, depthRangeM and the colour options are read from
                // the current state, so the user's display settings are kept across a refresh.
                // Selection, tap and focus are cleared because they may point into the old scene.
                _state.update { s ->
                    s.copy(
                        loading = false,
                        scene = scene,
                        isWorking = false,
                        renderItems = computeItems(scene, s.visibleKinds, present.toSet(), s.renderConfig.verticalScale, s.depthRangeM, s.colorByLine, s.colorByVoltage),
                        areas = areaOptions,
                        selectedAreaId = selectedArea.id,
                        selected = null,
                        selectedMeta = null,
                        menu = buildMenu(scene, ledgerDevices),
                        mediumOptions = present,
                        searchPoints = PointCandidates.merge(
                            PointCandidates.fromNodes(areaNodes),
                            PointCandidates.fromLedger(ledgerDevices),
                            PointCandidates.fromInspections(ledgerInspections),
                        ),
                        geoRegistered = geo.isGeo,
                        geoOrigin = if (geo.isGeo) geo.origin else null,
                        geoFallbackReason = geo.fallbackReason,
                        cameraFit = geo.mergedCameraFit,
                        cameraBounds = geo.mergedBoundsM,
                        visibleMediums = present.toSet(),
                        message = message,
                    )
                }
                // The view is only fitted when a viewport size has already been recorded; before
                // that, fitAll would have no aspect ratio to use.
                if (viewportKnown) fitAll(viewportAspect)
            }
        }
    }

    /** 管段两端的管点名；未知管段返回 (null, null)。 */
    fun endpointNames(segmentName: String?): Pair<String?, String?> =
        segmentName?.let { segmentEndpointNames[it] } ?: (null to null)

    fun selectArea(areaId: String) {
        // Choosing the area that is already selected returns early, so refresh is not run again
        // for it.
        if (areaId == _state.value.selectedAreaId) return
        _state.update {
            it.copy(
                selectedAreaId = areaId,
            )
        }
        refresh()
    }
    /** 导入内置演示数据，成功后刷新预览。 */
    fun importDemoData() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isWorking = true,
                )
            }
            // A throwing reader is caught here: isWorking is reset and the coroutine ends before
            // import is tried, so the busy flag cannot stay set.
            val demo = runCatching { demoAssetReader() }.getOrElse { error ->
                _state.update { it.copy(isWorking = false, message = "读取内置演示数据失败：${error.message}") }
                return@launch
            }
            // Only the failure branch clears isWorking here; on success the node and segment
            // counts go to refresh, for example as "导入完成：12 个管点、11 段管线".
            when (val result = importUseCase.import(demo)) {
                is Outcome.Ok -> refresh("导入完成：${result.value.nodeCount} 个管点、${result.value.segmentCount} 段管线")
                is Outcome.Failure -> _state.update {
                    it.copy(
                        isWorking = false,
                        message = "导入失败：${result.reason.code}" + (result.reason.detail?.let { detail -> "（$detail）" }.orEmpty()),
                    )
                }
            }
        }
    }
    fun onViewportChanged(width: Int, height: Int) {
        // Zero or negative sizes, as can occur before layout, are ignored, so the stored aspect
        // never comes from a division by zero.
        if (width <= 0 || height <= 0) return
        viewportAspect = width.toDouble() / height.toDouble()
        viewportKnown = true
        // A resize refits the camera only while a scene is loaded.
        if (_state.value.scene != null) fitAll(viewportAspect)
    }
    /** 按合并包围盒重置视角；包围盒缺失或非有限时回落到 cameraFit 或场景的稳健 fit。 */
    fun fitAll(aspect: Double = viewportAspect) {
        val scene = _state.value.scene ?: return
        // A passed aspect replaces the stored one, so later calls with the default argument reuse
        // it.
        viewportAspect = aspect
        val merged = _state.value.cameraBounds
        val vs = _state.value.renderConfig.verticalScale
        // The merged bounds are used only when their width and depth are finite, and only this
        // path applies the vertical scale. Otherwise the fit uses cameraFit, or
        // scene.robustCameraFit when that is null.
        val refit =
            if (merged != null && merged.widthM.isFinite() && merged.depthM.isFinite()) {
                _state.value.camera.fitFilled(merged, aspect, verticalScale = vs)
            } else {
                _state.value.camera.fit(_state.value.cameraFit ?: scene.robustCameraFit, aspect)
            }
        // The logged fill fraction is measured against the bounds scaled by the same vertical
        // scale the fit used.
        if (merged != null) {
            val rendered = merged.scaledVertically(vs)
            Log.i(
                "BasemapDiag",
                "camera fit: merged bbox fill=${
                    String.format(Locale.US, "%.3f", refit.screenFillFraction(rendered, aspect))
                } distance=${
                    String.format(Locale.US, "%.1f", refit.distanceM)
                }m verticalScale=${vs}",
            )
        }
        // Each camera change here clears cameraOverride before the controller is updated, the same
        // order the gesture handlers follow.
        _state.update { it.copy(cameraOverride = null) }
        controller.set(refit)
    }
    fun onRotate(dxPx: Double, dyPx: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.rotate(dxPx, dyPx)
    }
    fun onZoom(factor: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.zoom(factor)
    }
    fun onPan(dxPx: Double, dyPx: Double, viewportW: Double, viewportH: Double) {
        _state.update { it.copy(cameraOverride = null) }
        controller.pan(dxPx, dyPx, viewportW, viewportH)
    }
    /** 按元素 id 或管段名选中元素（调试用）；找不到元素或元素没有点时返回 false。 */
    fun selectItemByDebug(idOrSegment: String): Boolean {
        val current = _state.value
        // An exact id match wins, and segment names are tried only when no id matches; in both
        // cases the first match in renderItems order is taken.
        val item = current.renderItems.firstOrNull { it.id == idOrSegment }
            ?: current.renderItems.firstOrNull { it.meta?.segmentName == idOrSegment }
            ?: return false
        // The item's first point becomes the hit location, so an item with no points cannot be
        // selected this way.
        val span = item.points.firstOrNull() ?: return false
        val hit = PickHit(item.id, span, 0.0)
        _state.update {
            it.copy(
                selected = hit,
                selectedMeta = metaText(item),
                message = "调试选中 ${item.id}",
            )
        }
        return true
    }

    /**
     * Taps are ignored while pinned. cameraOverride is the camera used for picking, and a miss
     * reports both its distance and the stored camera's, so any difference between them shows in
     * the status.
     */
    fun select(pxX: Double, pxY: Double, viewportW: Double, viewportH: Double, cameraOverride: PreviewCamera?) {
        if (_state.value.pinned) return
        val snap = _state.value

        val camera = cameraOverride ?: snap.camera

        // Outliers are dropped before picking and before the meta lookup, so an outlier tube can
        // never become the selection.
        val allSegs = snap.renderItems.withoutOutlierTubes()
        val chainDisplay = if (snap.chainDisplay) buildChainedDisplay(allSegs) else null

        // With chaining on, picks run against merged chain items whose ids need not be segment
        // ids, which is why the hit is later mapped through displayMembers.
        val pickItems = chainDisplay?.items ?: allSegs

        // An empty candidate list short-circuits to a miss. Otherwise the screen-space pick runs
        // with the two pixel tolerances passed, and camera.pick is tried only when it returns
        // null.
        val hit = if (pickItems.isEmpty()) {
            null
        } else {
            pickByScreen(pickItems, pxX, pxY, viewportW, viewportH, camera,
                TAP_TOLERANCE_PX,
                TAP_FALLBACK_TOLERANCE_PX) ?: camera.pick(pxX, pxY, viewportW, viewportH, pickItems)
        }

        if (hit == null) {
            // This distance is only for the miss status, and it prints "-" when it is null.
            val nearest = nearestScreenDistancePx(pickItems, pxX, pxY, viewportW, viewportH, camera)

            val detail = "候选 ${pickItems.size} 件，最近 ${nearest?.let { "%.0fpx".format(Locale.US, it) } ?: "-"}" + "，cam=${"%.0f".format(Locale.US, camera.distanceM)}" + "/vm=${"%.0f".format(Locale.US, snap.camera.distanceM)}" + "，vp=${viewportW.toInt()}x${viewportH.toInt()}"

            _state.update { it.copy(selected = null, selectedMeta = null, message = "拾取：未命中（$detail）") }
            return
        }

        // A null members list means the hit item is an ordinary segment even with chaining on, so
        // it takes the plain-segment path.
        val members = chainDisplay?.displayMembers?.get(hit.itemId)
        if (chainDisplay == null || members == null) {

            logPick(pxX, pxY, onChain = false, hitId = hit.itemId, segId = null, chainagePx = null)
            val item = allSegs.firstOrNull { it.id == hit.itemId }
            _state.update { it.copy(selected = hit, selectedMeta = item?.let { metaText(it) }, message = "拾取 ${hit.itemId}") }
            return
        }

        // A hit on a chained display item is resolved to the member segment under the tap.
        val chainItem = chainDisplay.items.firstOrNull { it.id == hit.itemId }
        // Member ids with no matching segment are dropped without notice.
        val memberItems = members.mapNotNull { id -> allSegs.firstOrNull { it.id == id } }

        // The chain's own polyline is passed, or an empty one if the chain item cannot be found.
        val member = resolveChainMember(hit.itemId, pxX, pxY, chainItem?.points.orEmpty(), memberItems, camera, viewportW, viewportH, 72.0)

        // If no member can be resolved, the chain id stays selected and the meta text asks the
        // user to zoom in.
        if (member == null) {

            logPick(pxX, pxY, onChain = true, hitId = hit.itemId, segId = null, chainagePx = null)
            _state.update {
                it.copy(
                    selected = hit,
                    selectedMeta = "该链包含 ${members.size} 段，请放大后点选具体段",
                    message = "拾取 ${hit.itemId}：里程解析失败（成员 ${members.size}）",
                )
            }
            return
        }
        logPick(pxX, pxY, onChain = true, hitId = hit.itemId, segId = member.memberId, chainagePx = member.chainagePx)

        val memberItem = allSegs.firstOrNull { it.id == member.memberId }
        _state.update {
            it.copy(
                selected = hit.copy(itemId = member.memberId),
                selectedMeta = memberItem?.let { mi -> metaText(mi) },
                message = "拾取 ${hit.itemId} → ${member.memberId}（里程 ${member.chainagePx.toInt()}px）",
            )
        }
    }

    /**
     * Wrapping the logging in runCatching means an exception from it never interrupts selection.
     */
    private fun logPick(pxX: Double, pxY: Double, onChain: Boolean, hitId: String, segId: String?, chainagePx: Double?) {
        fun fmt(v: Double) = "%.1f".format(Locale.US, v)

        runCatching {
            Log.i("PICK_DIAG", "tap=(${fmt(pxX)},${fmt(pxY)}) pickOn=${if (onChain) "chain" else "seg"} hit=$hitId member=${segId ?: "-"} chainage=${chainagePx?.let { fmt(it) } ?: "-"}")
        }
    }

    /**
     * Pinned state and the status text are left as they are.
     */
    fun clearSelection() {
        _state.update { it.copy(selected = null, selectedMeta = null) }
    }

    /**
     * Blank names and empty geometry are ignored, and with no scene loaded the call returns
     * without any status.
     */
    fun applyEditedGeometry(segmentName: String, geometry: List<PlanPoint>, diameterMm: Int?, burialDepthMm: Long?) {
        if (segmentName.isBlank() || geometry.isEmpty()) return

        val current = _state.value
        val scene = current.scene ?: return

        // Only the first TUBE whose meta has this segment name is edited, and items of other kinds
        // are never touched.
        val idx = scene.items.indexOfFirst { it.kind == SceneKind.TUBE && it.meta?.segmentName == segmentName }
        if (idx < 0) {
            _state.update { it.copy(message = "几何已保存，但预览中未找到管段「$segmentName」") }
            return
        }

        val item = scene.items[idx]
        val points = PreviewEditOverlay.scenePoints(geometry, current.geoOrigin, item.points)
        // Diameter is in millimetres; the scene radius is in metres.
        val radiusM = diameterMm?.let { it / 2000.0 } ?: item.radiusM
        val editedMeta = item.meta?.let { meta ->
            meta.copy(
                depthM = burialDepthMm?.let { it / 1000.0 } ?: meta.depthM,
                diameterMm = diameterMm ?: meta.diameterMm,
            )
        }
        val editedItem = item.copy(points = points, radiusM = radiusM, meta = editedMeta)
        // The list is copied before the index is replaced, so the previous scene object is left
        // unchanged.
        val editedScene = scene.copy(items = scene.items.toMutableList().apply { set(idx, editedItem) })

        // Render items are rebuilt with the current filters. If those filters hide the edited
        // tube, refreshedItem is null and the selection falls back to the camera target and
        // editedItem's meta.
        val refreshed = computeItems(editedScene, current.visibleKinds, current.visibleMediums, current.renderConfig.verticalScale, current.depthRangeM, current.colorByLine, current.colorByVoltage)

        val refreshedItem = refreshed.firstOrNull { it.id == editedItem.id }

        _state.update {
            it.copy(
                scene = editedScene,
                renderItems = refreshed,
                selected = PickHit(
                    editedItem.id,
                    refreshedItem?.points?.firstOrNull() ?: it.camera.target,
                    0.0,
                ),
                selectedMeta = refreshedItem?.let { metaText(it) } ?: metaText(editedItem),
                transition = null,
                message = "几何已保存并更新预览",
            )
        }
    }

    /**
     * The proximity detector is reset every time, whether the flag turns on or off.
     */
    fun setAutoPopup(enabled: Boolean) = proximity.reset().let { _state.update { it.copy(autoPopup = enabled) } }

    fun togglePin() = _state.update { it.copy(pinned = !it.pinned) }

    fun dismissNearby() = _state.update { it.copy(nearby = null) }

    fun openHistory() = _state.update { it.copy(showHistory = true, history = buildHistory()) }

    fun closeHistory() = _state.update { it.copy(showHistory = false) }

    /**
     * An unknown id sets a status message, while a missing scene returns silently.
     */
    fun focus(itemId: String) {
        val snap = _state.value
        val scene = snap.scene ?: return
        val item = scene.items.firstOrNull { it.id == itemId } ?: run {
            _state.update { it.copy(message = "该点不在预览场景") }
            return
        }
        val fit = SceneLink.focusFit(scene, listOf(itemId))
        // The fitted camera is clamped by constrained before it becomes the transition target. The
        // stored camera stays unchanged until the transition is applied.
        val next = snap.camera.fit(fit, viewportAspect).constrained(MIN_PITCH_DEG, MAX_PITCH_DEG, MIN_DISTANCE_M, MAX_DISTANCE_M)

        _state.update { it.copy(transition = CameraTransition(snap.camera, next), selected = PickHit(itemId, item.points.firstOrNull() ?: snap.camera.target, 0.0), selectedMeta = metaText(item)) }
    }

    fun applyCamera(camera: PreviewCamera) {
        controller.set(camera)
    }

    /**
     * The view calls this after playing a transition so that it is not replayed.
     */
    fun consumeTransition() = _state.update { it.copy(transition = null) }

    /**
     * add returns false when the kind is already present, which turns the call into a removal, so
     * toggling TUBE on {TUBE} leaves {}. The selection is cleared because the picked item may now
     * be hidden, and without a scene renderItems becomes empty.
     */
    fun toggleKind(kind: SceneKind) = _state.update { s ->
        val next = s.visibleKinds.toMutableSet().apply { if (!add(kind)) remove(kind) }
        s.copy(visibleKinds = next, renderItems = s.scene?.let { computeItems(it, next, s.visibleMediums, s.renderConfig.verticalScale, s.depthRangeM, s.colorByLine, s.colorByVoltage) }
                ?: emptyList(), selected = null, selectedMeta = null)
    }

    fun toggleMedium(medium: String) = _state.update { s ->
        val mediums = s.visibleMediums.toMutableSet()
        // `add` returns false when the medium is already present, so the call toggles it. With
        // {"gas"}, toggling "gas" gives {} and toggling "water" gives {"gas", "water"}.
        if (!mediums.add(medium)) mediums.remove(medium)
        // With no scene loaded, the display list becomes empty rather than keeping stale items.
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, mediums, s.renderConfig.verticalScale,
                s.depthRangeM, s.colorByLine, s.colorByVoltage)
        } ?: emptyList()
        // 可见管段变化后清空选中
        s.copy(visibleMediums = mediums, renderItems = items, selected = null, selectedMeta = null)
    }

    fun setDepthRange(minM: Double, maxM: Double) = _state.update { s ->
        val range = normalizeDepthRange(minM, maxM)
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                range, s.colorByLine, s.colorByVoltage)
        } ?: emptyList()
        s.copy(depthRangeM = range, renderItems = items, selected = null, selectedMeta = null)
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun focusRouteSection(sectionId: String) {
        focus(sectionId)
    }

    /** 跟随链显示开关。 */
    fun setChainDisplay(enabled: Boolean) =
        _state.update { it.copy(chainDisplay = enabled) }

    fun setPipeRenderMode(mode: PipeRenderMode) {
        // An unchanged mode returns early, so preferences are not written again.
        if (_state.value.pipeRenderMode == mode) return
        displayPreferences.savePipeRenderMode(mode)
        _state.update { s ->
            s.copy(
                pipeRenderMode = mode,
            )
        }
    }

    fun refreshPipeRenderMode() {
        // Re-reads the stored mode. State is only emitted when it differs from the mode on screen.
        val mode = displayPreferences.loadPipeRenderMode()
        if (mode != _state.value.pipeRenderMode) {
            _state.update { it.copy(pipeRenderMode = mode) }
        }
    }

    fun toggleColorByLine() = _state.update { s ->
        val next = !s.colorByLine
        // 线路着色与电压着色互斥：开启线路即关闭电压
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                s.depthRangeM, colorByLine = next, colorByVoltage = false)
        } ?: emptyList()
        // Voltage colouring is always cleared here. Line on with voltage on gives line on and
        // voltage off. Turning line off leaves both off.
        s.copy(colorByLine = next, colorByVoltage = false, renderItems = items,
            selected = null, selectedMeta = null)
    }

    fun toggleColorByVoltage() = _state.update { s ->
        val next = !s.colorByVoltage
        // 开启电压着色时关闭线路着色
        val items = s.scene?.let { sc ->
            computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                s.depthRangeM, colorByLine = if (next) false else s.colorByLine, colorByVoltage = next)
        } ?: emptyList()
        // Turning voltage off keeps the current line setting. Turning it on forces line colouring
        // off.
        s.copy(colorByVoltage = next, colorByLine = if (next) false else s.colorByLine, renderItems = items,
            selected = null, selectedMeta = null)
    }

    fun toggleGround() = updateConfig { it.copy(groundVisible = !it.groundVisible) }

    fun toggleGroundBasemap() = updateConfig {
        it.copy(groundBasemapVisible = !it.groundBasemapVisible)
    }

    fun toggleProjection() = updateConfig { it.copy(projectionVisible = !it.projectionVisible) }

    fun toggleDepthBands() = updateConfig { it.copy(depthBandsVisible = !it.depthBandsVisible) }

    /**
     * Opacity is clamped to 0.3..1.0: 0.1 becomes 0.3 and 1.5 becomes 1.0.
     */
    fun setOpacity(value: Float) =
        updateConfig { it.copy(opacity = value.coerceIn(0.3f, 1.0f)) }

    fun setVerticalScale(scale: Double) {
        val normalized = VerticalScale.normalize(scale)
        _state.update { s ->
            val renderConfig = s.renderConfig.copy(verticalScale = normalized)
            // The normalised scale is saved along with the rest of the render config.
            displayPreferences.save(renderConfig)
            // Items are recomputed because `computeItems` applies the elevation exaggeration
            // itself.
            val items = s.scene?.let { sc ->
                computeItems(sc, s.visibleKinds, s.visibleMediums, normalized, s.depthRangeM,
                    s.colorByLine, s.colorByVoltage)
            } ?: emptyList()
            s.copy(renderConfig = renderConfig, renderItems = items, selected = null, selectedMeta = null)
        }
    }

    /**
     * Only the render config changes here. Display items and selection stay as they are, because
     * these flags do not affect `computeItems`.
     */
    private fun updateConfig(transform: (PreviewRenderConfig) -> PreviewRenderConfig) {
        _state.update { s ->
            val next = transform(s.renderConfig)
            // `update` can run its lambda more than once under concurrent writes, so the save
            // repeats with whichever config is finally kept.
            displayPreferences.save(next)
            s.copy(renderConfig = next)
        }
    }

    /**
     * When called inside an `update` lambda, the `spread` default reads the state from before that
     * update. `setTrenchSpread` therefore passes its new value explicitly.
     */
    private fun computeItems(
        scene: Scene3D,
        kinds: Set<SceneKind>,
        mediums: Set<String>,
        verticalScale: Double,
        depthRange: ClosedRange<Double>?,
        colorByLine: Boolean,
        colorByVoltage: Boolean = false,
        spread: Boolean = _state.value.trenchSpread,
    ): List<SceneItem> {
        val raw = scene.filter(mediums = mediums)
            .filter { it.kind in kinds }
            .let { filterByDepthRange(it, depthRange) }
            .map { item ->
                val depth = item.meta?.depthM ?: 0.0
                val seg = item.meta?.segmentName
                val lineKey = seg?.let { lineKeyOfSegment(it) }
                // `meterId` gets the item's original circuit, before the line key replaces it
                // below.
                val argb = itemColor(
                    colorByLine = colorByLine,
                    colorByVoltage = colorByVoltage,
                    kind = item.kind,
                    lineKey = lineKey,
                    lineColorByKey = lineColorByKey,
                    baseColorArgb = item.colorArgb,
                    depthM = depth,
                    circuit = item.meta?.circuit,
                    medium = item.meta?.medium,
                )
                // `meta.circuit` is overwritten with the resolved line key. It becomes null when
                // the segment has no ledger id or no non-blank circuit.
                item.copy(
                    colorArgb = argb,
                    meta = item.meta?.copy(circuit = lineKey),
                )
            }
        // The spread is applied before exaggeration, so the elevation scaling works on the spread
        // positions.
        val shaped = if (spread) applyTrenchSpread(raw) else raw
        return exaggerateElevation(shaped, verticalScale)
    }

    private fun applyTrenchSpread(items: List<SceneItem>): List<SceneItem> =
        expandTrenchDemo(items)

    fun setTrenchSpread(enabled: Boolean) =
        _state.update { s ->
            val items = s.scene?.let { sc ->
                computeItems(sc, s.visibleKinds, s.visibleMediums, s.renderConfig.verticalScale,
                    s.depthRangeM, s.colorByLine, s.colorByVoltage, spread = enabled)
            } ?: emptyList()
            // Unlike the other recomputing actions, this one keeps the current selection.
            s.copy(trenchSpread = enabled, renderItems = items)
        }

    private fun lineKeyOfSegment(segmentName: String): String? {
        val id = RouteMenuBuilder
            .ledgerIdFromSegmentName(segmentName) ?: return null
        // A blank or whitespace-only circuit name counts as no line. " " gives null, while " L1 "
        // gives "L1".
        return circuitByLedger[id]?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun buildLineColors(circuitByLedger: Map<String, String>): Map<String, Int> =
        LinePalette.colorMap(circuitByLedger.values)

    private fun buildMenu(scene: Scene3D, devices: List<LedgerDevice>): RouteMenu {
        val circuitByLedger = RouteMenuBuilder.circuitByLedgerId(devices)
        val tubes = scene.items.filter { it.kind == SceneKind.TUBE }
        // Tubes without a segment name get no menu entry. A segment with no parseable ledger id
        // still gets one, with a null circuit.
        val specs = tubes.mapNotNull { item ->
            val segmentName = item.meta?.segmentName ?: return@mapNotNull null
            val id = RouteMenuBuilder.ledgerIdFromSegmentName(segmentName)
            RouteSectionSpec(
                item.id,
                segmentName,
                item.meta?.area,
                id?.let { circuitByLedger[it] },
            )
        }
        // A header is set only when the tubes share exactly one non-blank area. `singleOrNull`
        // gives null both for no areas and for several areas.
        val areaHeader = tubes.mapNotNull { it.meta?.area?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
            .singleOrNull()
        // The notice appears only when at least one section has a null or blank circuit. It says
        // such sections are grouped under an unassigned-line entry.
        val circuitNotice = specs
            .any { it.circuit.isNullOrBlank() }
            .takeIf { it }
            ?.let { "部分管段无台账线路字段，已归入「未归属线路」（不造数据）" }
        return RouteMenuBuilder.build(areaHeader, specs, circuitNotice)
    }

    /** 场景里的管点（PIN）→ 近场 KeyPoint。 */
    private fun nodeKeyPoints(scene: Scene3D): List<KeyPoint> =
        scene.items
            .filter { it.kind == SceneKind.PIN }
            .mapNotNull { item ->
                val name = item.meta?.nodeName?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Only the pin's first point is its position; pins with no points or a blank
                // nodeName are dropped.
                val p = item.points.firstOrNull() ?: return@mapNotNull null
                KeyPoint(
                    id = item.id,
                    name = name,
                    kindLabel = item.kind.label(),
                    eastM = p.x,
                    northM = -p.z, // three.js→2D 的 (x, -z)
                )
            }

    /**
     * 相机跟随：把相机 XZ 目标点喂给近场探测器，把最近管点通知写进 UI 状态。
     */
    fun updateProximity(camera: PreviewCamera) {
        if (this.keyPoints.isEmpty()) return
        val update =
            proximity.update(
                nowMs = System.currentTimeMillis(),
                eastM = camera.target.x,
                northM = -camera.target.z, // three.js→KeyPoint 同一投影
                keyPoints = this.keyPoints,
            )
        // Written on every call, so the notice clears to null once no node is nearest.
        val nearest = update.nearest
        val notice =
            if (nearest != null)
                ProximityNotice(nearest.keyPoint.id, nearest.keyPoint.name, nearest.distanceM)
            else null
        _state.update { it.copy(nearby = notice) }
        // Being nearest only refreshes the notice; only an announcement can move the selection.
        val announce = update.announce ?: return
        // autoPopup && !pinned 才自动选中
        val current = _state.value
        if (current.autoPopup && !current.pinned) {
            autoSelect(announce.keyPoint.id)
        }
    }

    /** 自动选中对应物项，等同点击该物项 */
    private fun autoSelect(itemId: String) {
        val scene = _state.value.scene ?: return
        // An id that is missing from the current scene leaves the selection unchanged.
        val item = scene.items.firstOrNull { it.id == itemId } ?: return
        // An item with no points falls back to the camera target, with distance 0.0.
        _state.update {
            it.copy(
                selected = PickHit(itemId, item.points.firstOrNull() ?: it.camera.target, 0.0),
                selectedMeta = metaText(item),
            )
        }
    }

    /**
     * A missing inspection date becomes "—", and note falls back to faultType when description is
     * null.
     */
    private fun buildHistory(): List<HistoryRecord> =
        ledgerInspections.map { record ->
            HistoryRecord(
                id = record.id,
                timeText = record.inspectionDate?.let(::formatDate) ?: "—",
                status = record.status,
                detail = record.description ?: record.faultType,
            )
        }

    /** `yyyy-MM-dd HH:mm`（GMT+08:00）。 */
    private fun formatDate(epochMs: Long): String {
        // A new formatter is built on each call, so no formatter instance is shared.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // The offset is fixed whatever the device zone is; for example, epoch 0 gives "1970-01-01
        // 08:00".
        fmt.timeZone = TimeZone.getTimeZone("GMT+08:00")
        return fmt.format(Date(epochMs))
    }

    /**
     * The when is exhaustive over SceneKind, so adding a kind forces a label here.
     */
    private fun SceneKind.label(): String =
        when (this) {
            SceneKind.TUBE -> "管段"
            SceneKind.PIN,  SceneKind.BOX -> "管点"
            SceneKind.SPHERE -> "标记"
        }

    /** 物项详情文本，逐行列出；无元数据或无内容时为物项 id。 */
    private fun metaText(item: SceneItem): String = item.meta?.let { meta ->
            buildList {
                meta.segmentName?.let { add("管段：$it") }
                segmentLengthLine(item)?.let(::add)
                meta.nodeName?.let { add("管点：$it") }
                // Two decimals with a dot separator: 1.5 gives "埋深：1.50 m".
                meta.depthM?.let { add("埋深：${"%.2f".format(Locale.US, it)} m") }
                meta.diameterMm?.let { add("管径：DN$it") }
                meta.medium?.let { add("介质：$it") }
                meta.circuit?.let { add("回路：$it") }
                meta.area?.let { add("区域：$it") }
            }.let { lines -> if (lines.isEmpty()) item.id else lines.joinToString("\n") }
        } ?: item.id

    /**
     * Kind matching ignores case, so "valve" gives VALVE, and any kind outside the five listed,
     * including an empty one, falls back to JOINT.
     */
    private fun assetNodeCandidates(dataset: SceneDataset): List<PointCandidate> =
        dataset.nodes.map { node ->
            PointCandidate(
                id = PointCandidates.sceneNodeItemId(node.name),
                name = node.name,
                type = when (node.kind.uppercase()) {
                    "WELL" -> PointType.WELL
                    "MANHOLE" -> PointType.MANHOLE
                    "VALVE" -> PointType.VALVE
                    "TEE" -> PointType.TEE
                    "END" -> PointType.END
                    else -> PointType.JOINT
                },
            )
        }

    private suspend fun applyGeoAssetScene(
        geo: GeoScene,
        ds: SceneDataset,
        sourceLabel: String?,
        realSegments: List<PipelineSegment> = emptyList(),
    ) {
        Log.i(BASEMAP_DIAG_TAG, geo.summary())

        // 从渲染用的同一个 SceneDataset 中求每条管段的首尾节点名称:
        // 有同名 realSegments 时带上其起止节点,否则按几何最近节点命名。
        val realByName = realSegments.associateBy { it.name.trim() }
        // A segment with an empty polyline gets NaN for both endpoints instead of being dropped,
        // so every dataset segment still gets an entry.
        val segmentInputs = ds.segments.map { s ->
            val first = s.polylineM.firstOrNull()
            val last = s.polylineM.lastOrNull()
            // Names are trimmed on both sides, so "Main A " in the dataset matches "Main A" in
            // realSegments.
            val real = realByName[s.name.trim()]
            EndpointSegment(
                s.name,
                first?.first?.toDouble() ?: Double.NaN,
                first?.second?.toDouble() ?: Double.NaN,
                last?.first?.toDouble() ?: Double.NaN,
                last?.second?.toDouble() ?: Double.NaN,
                real?.startNodeId,
                real?.endNodeId,
            )
        }
        // A linear scan over all nodes that compares squared plan distances, which avoids taking a
        // square root for each node.
        fun nearestName(cx: Double, cz: Double): String? {
            var best: String? = null
            var bestD2 = Double.MAX_VALUE
            for (n in ds.nodes) {
                val dx = n.planXm - cx; val dz = n.planYm - cz
                val d2 = dx * dx + dz * dz
                if (d2 < bestD2) { bestD2 = d2; best = n.name }
            }
            val nearestMax = 100.0 // 米：节点需贴线，否则视为该端无节点
            // The limit is checked on squared values: a node at dx 60 and dz 80 has d2 10000,
            // which equals 100 squared and is accepted. With no nodes, best stays null.
            return if (bestD2 <= nearestMax * nearestMax) best else null
        }
        val labels = buildEndpointSegmentLabels(segmentInputs, emptyMap(), { cx, cz -> nearestName(cx, cz) })
        segmentEndpointNames = labels.mapValues { (_, v) -> v.start to v.end }
        Log.i("TRENCH_DEBUG", "asset map: seg=${ds.segments.size} nodes=${ds.nodes.size}")

        val system = geo.scene.items.mapNotNull { it.meta?.medium }
        val mediums = system.distinct().sorted()
        // A repository call that throws is caught by runCatching and leaves an empty list, so
        // scene loading still completes.
        ledgerDevices = ledgerRepository?.let { runCatching { it.list() }.getOrNull() } ?: emptyList()
        ledgerInspections = ledgerInspectionRepository?.let { runCatching { it.recent(100000) }.getOrNull() } ?: emptyList()
        circuitByLedger = RouteMenuBuilder.circuitByLedgerId(ledgerDevices)
        lineColorByKey = buildLineColors(circuitByLedger)
        keyPoints = nodeKeyPoints(geo.scene)
        proximity.reset()
        // A blank or whitespace-only area is grouped under the built-in label, and each id gets
        // the "asset:" prefix. The groups are then sorted by that id.
        val groupedOptions = ds.segments
            .groupBy { it.area.trim().ifEmpty { "内置数据" } }
            .map { (area, segs) -> AreaOption("asset:$area", area, segs.size) }
            .sortedBy { it.id }

        // Visible systems are reset to every medium found, and orbit, pick and draft are cleared.
        // The selected area is the one with the most segments, and on a tie maxByOrNull keeps the
        // first in id order.
        _state.update {
            it.copy(
                loading = false,
                scene = geo.scene,
                isWorking = false,
                mediumOptions = mediums,
                visibleMediums = mediums.toSet(),
                renderItems = computeItems(
                    geo.scene, it.visibleKinds, mediums.toSet(), it.renderConfig.verticalScale,
                    it.depthRangeM, it.colorByLine, it.colorByVoltage,
                ),
                areas = groupedOptions,
                selectedAreaId = groupedOptions.maxByOrNull { opt -> opt.segmentCount }?.id,
                searchPoints = PointCandidates.merge(
                    assetNodeCandidates(ds),
                    PointCandidates.fromLedger(ledgerDevices),
                    PointCandidates.fromInspections(ledgerInspections),
                ),
                menu = buildMenu(geo.scene, ledgerDevices),
                selected = null,
                selectedMeta = null,
                message = sourceLabel,
                geoOrigin = if (geo.isGeo) geo.origin else null,
                geoRegistered = geo.isGeo,
                geoFallbackReason = geo.fallbackReason,
                cameraFit = geo.mergedCameraFit,
                cameraBounds = geo.mergedBoundsM,
            )
        }
        // 视口已测量时补一次 fit，使整条管线适配画布。
        if (viewportKnown) fitAll(viewportAspect)
    }

    /** 惰性加载高程模型，只读取一次。缺失/解析失败返回 null。 */
    internal suspend fun loadElevationModel(): ElevationModel? {
        if (elevationLoaded) return elevationModel
        // The flag is set before reading, so a failed or empty load is attempted only once.
        elevationLoaded = true
        val reader = elevationAssetReader ?: return null
        elevationModel = try {
            // A reader that returns null and a parse result with no value both leave the model
            // null.
            reader()?.let { ElevationModelParser().parse(it).valueOrNull() }
        } catch (t: Throwable) {
            Log.i(BASEMAP_DIAG_TAG, "elevation load failed: ${t.message}")
            null
        }
        return elevationModel
    }

    /** 全部管段（Room），供 asset 场景按 id 替换编辑过的段。 */
    private suspend fun roomSegments(): List<PipelineSegment> = pipelineRepository.allSegments()

    /** 打包 3D 交付物场景；无装载器时为 null。 */
    private fun geoAsset(segments: List<PipelineSegment>): AssetGeoSceneLoader.Result? = geoSceneLoader?.load(segments)

    private suspend fun elevation(): ElevationModel? = loadElevationModel()

    /** 由 Room 管段与管点构建地理场景。 */
    private fun geo(segments: List<PipelineSegment>, nodes: List<PipelineNode>, elevation: ElevationModel?): GeoScene =
        GeoSceneBuilder.build(SceneDataset.from(segments, nodes), geoBridge, elevation)
}