package com.galvevan.feature.pipeline.preview

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.field.KeyPoint
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.preview.EndpointSegment
import com.galvevan.core.domain.preview.buildEndpointSegmentLabels
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.scene3d.AssetGeoSceneLoader
import com.galvevan.core.domain.search.PointCandidates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the preview screen state. The three nullable dependencies are optional: a null ledger or
 * inspection repository leaves that list empty, and a null geoSceneLoader skips the room segment
 * read, although geoAsset is still called with an empty list.
 */
class PreviewViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val ledgerRepository: LedgerRepository?,
    private val ledgerInspectionRepository: LedgerInspectionRepository?,
    private val geoSceneLoader: AssetGeoSceneLoader?,
) : ViewModel() {

    /**
     * The single source of UI state. Writers go through update { copy(...) } so fields a refresh
     * does not set, such as user filters and render config, carry over from the previous value.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /** 最後一次 fitAll 用的 viewport 寬高比（寬/高）。 */
    private var viewportAspect = 0.0

    // 已量過 viewport 時，重載後才重新 fitAll。
    private var viewportKnown = false

    /**
     * Keeps its own state about keyPoints, so it is reset every time keyPoints is replaced or
     * cleared.
     */
    private val proximity = ProximityDetector()

    /**
     * Cached from the last refresh and reassigned as a whole on each run, never edited in place.
     */
    private var keyPoints: List<KeyPoint> = emptyList()
    private var ledgerDevices: List<LedgerDevice> = emptyList()
    private var ledgerInspections: List<LedgerInspection> = emptyList()
    private var circuitByLedger: Map<String, String> = emptyMap()
    private var lineColorByKey: Map<String, Int> = emptyMap()
    /** segment 名稱 → (起點接點名, 終點接點名)。 */
    private var segmentEndpointNames: Map<String, Pair<String, String>> = emptyMap()

    /**
     * Rebuilds the whole preview in a viewModelScope coroutine. A loaded geo asset scene wins and
     * ends the run; otherwise the area path loads nodes and segments, builds the scene and ledger
     * data, and publishes them. The message argument always ends up in state.error, on every path
     * that publishes state here.
     */
    fun refresh(message: String) {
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
                        items = emptyList(),
                        selectedItemId = null,
                        tapLabel = null,
                        tapPoint = null,
                        areas = emptyList(),
                        selectedAreaId = null,
                        menu = RouteMenu(),
                        candidates = emptyList(),
                        geoScene = false,
                        geoOrigin = null,
                        geoFallbackReason = "no geo data: fallback flat",
                        mergedCameraFit = null,
                        mergedBoundsM = null,
                        error = message,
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
                        items = computeItems(scene, s.visibleKinds, present.toSet(), s.renderConfig.verticalScale, s.depthRangeM, s.colorByLine, s.colorByVoltage),
                        areas = areaOptions,
                        selectedAreaId = selectedArea.id,
                        selectedItemId = null,
                        tapLabel = null,
                        tapPoint = null,
                        focusNodeId = null,
                        menu = buildMenu(scene, ledgerDevices),
                        presentMediums = present,
                        candidates = PointCandidates.merge(
                            PointCandidates.fromNodes(areaNodes),
                            PointCandidates.fromLedger(ledgerDevices),
                            PointCandidates.fromInspections(ledgerInspections),
                        ),
                        geoScene = geo.isGeo,
                        geoOrigin = if (geo.isGeo) geo.origin else null,
                        geoFallbackReason = geo.fallbackReason,
                        mergedCameraFit = geo.mergedCameraFit,
                        mergedBoundsM = geo.mergedBoundsM,
                        allMediums = present.toSet(),
                        error = message,
                    )
                }
                // The view is only fitted when a viewport size has already been recorded; before
                // that, fitAll would have no aspect ratio to use.
                if (viewportKnown) fitAll(viewportAspect)
            }
        }
    }
}
