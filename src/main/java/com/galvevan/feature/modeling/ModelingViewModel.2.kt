/*
 * Loads the first area's pipeline segments and nodes, turns each segment's plan polyline into a
 * list option with its length and flags, sorts the options, and publishes them with an optional
 * ledger topology through one state flow. loadSegments drives the work: it sets a refreshing flag,
 * gathers data with failures collapsing to empty lists or null, writes one combined state update,
 * and then tries to select the segment given by the initial id or name. The topology point helpers
 * read the published state, so they return points only after loadSegments has stored both a
 * topology and its origin.
 */
package com.galvevan.feature.modeling

import androidx.lifecycle.ViewModel
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.TopologyPolylineAssembler
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.topology.applyRoomGeometry
import com.galvevan.core.domain.topology.buildLedgerTopology
import com.galvevan.core.domain.topology.ScenePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.roundToLong

/**
 * 建模场景 ViewModel：加载并展示管段列表与台账拓扑预览，
 * 可按初始管段 id / 名称自动选中管段。
 */
class ModelingViewModel(
    private val areaRepository: AreaRepository,
    private val pipelineRepository: PipelineRepository,
    private val initialSegmentId: String?,
    private val initialSegmentName: String?,
    private val geoBridge: GeoBridge,
    private val ledgerRepository: LedgerRepository?,
    private val scope: CoroutineScope?,
) : ViewModel() {

    /**
     * Every change goes through update with copy, which retries atomically, so concurrent writers
     * never drop each other's fields.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun loadSegments() {
        workScope.launch {
            _state.update { it.copy(isRefreshingSegments = true) }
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
                    lengthMeters = ModelingLogic.polylineLengthMm(pts) / 1000.0,
                    routeDefined = s.revision > 0,
                    isZeroLength = ModelingLogic.isZeroLength(pts),
                )
            }
            val sorted = sortSegmentOptions(options)
            // The topology is loaded before the single state write, so segments, nodes and
            // topology appear in the state together.
            val topologyData = loadTopology()
            _state.update {
                it.copy(
                    isRefreshingSegments = false,
                    segments = sorted,
                    areaNodes = nds,
                    topology = topologyData,
                    topologyOriginMm = topologyData?.let { topologyOriginMm() },
                    summary = area?.name.orEmpty(),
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
                    it.copy(error = "存在 ${resolved.count} 个同名管段「${resolved.name}」，请从列表选择")
                }
                is ModelingLogic.SegmentResolution.NotFound -> _state.update {
                    it.copy(error = "未找到管段「${resolved.query}」，请从列表选择")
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
            TopologyViewData.from(buildLedgerTopology(rows)).applyRoomGeometry(segs, geoBridge)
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

    companion object {
        private const val TOPOLOGY_MAP_CENTER_LAT = 35.581667
        private const val TOPOLOGY_MAP_CENTER_LNG = 109.254444

        /** 场景预览的默认相机：俯视环绕取景。 */
        val DEFAULT_SCENE_CAMERA = PreviewCamera(
            distance = 1.92f,
            azimuth = -0.26f * PI.toFloat(),
            elevation = (0.52f * PI.toFloat()) / 2f,
            targetX = 0f,
            targetY = -0.105f,
            targetZ = -0.18f,
        )
    }
}
