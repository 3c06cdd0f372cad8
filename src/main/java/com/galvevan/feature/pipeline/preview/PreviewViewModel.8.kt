/*
 * Turns a parsed geo scene and its render dataset into the preview screen's state, and loads an
 * elevation model on demand. applyGeoAssetScene works out each segment's endpoint names, reloads
 * ledger devices and inspections, rebuilds key points, colours, area groups and point candidates,
 * then publishes everything in one update to _state. All the caches it fills are replaced together
 * on each call, so they always describe the scene most recently applied.
 */
package com.galvevan.feature.pipeline.preview

import android.util.Log
import androidx.lifecycle.ViewModel
import com.galvevan.core.common.valueOrNull
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.field.KeyPoint
import com.galvevan.core.domain.field.ProximityDetector
import com.galvevan.core.domain.preview.EndpointSegment
import com.galvevan.core.domain.preview.buildEndpointSegmentLabels
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.scene3d.ElevationModel
import com.galvevan.core.domain.scene3d.ElevationModelParser
import com.galvevan.core.domain.scene3d.GeoScene
import com.galvevan.core.domain.scene3d.SceneDataset
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.domain.search.PointCandidates
import com.galvevan.core.domain.search.PointType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val TAG = "BasemapDiag"

/**
 * Every dependency defaults to null, and a missing one switches its feature off rather than
 * failing: no ledger repositories means empty ledger lists, and no reader means no elevation
 * model.
 */
class PreviewViewModel(
    private val ledgerRepository: LedgerRepository? = null,
    private val ledgerInspectionRepository: LedgerInspectionRepository? = null,
    private val elevationAssetReader: (suspend () -> String?)? = null,
) : ViewModel() {

    /**
     * Screen state changes only through update with copy, so each scene load swaps in a full
     * snapshot in one step.
     */
    private val _state = MutableStateFlow(UiState())

    /**
     * applyGeoAssetScene reads these two fields at its end and calls fitAll with the stored aspect
     * only when viewportKnown is true.
     */
    private var viewportKnown = false
    private var viewportAspect = 1.0

    /**
     * It is reset on every scene load, so proximity state from an earlier scene never carries
     * over.
     */
    private val proximity = ProximityDetector()

    // 当前 asset scene 的节点关键点。
    private var keyPoints: List<KeyPoint> = emptyList()

    // 关联台账:设备 + 巡检记录,与场景同批载入。
    private var ledgerDevices: List<LedgerDevice> = emptyList()
    private var ledgerInspections: List<LedgerInspection> = emptyList()
    private var circuitByLedger: Map<String, String> = emptyMap()
    private var lineColorByKey: Map<String, Int> = emptyMap()
    // 每根管段的首/尾节点名称。
    private var segmentEndpointNames: Map<String, Pair<String, String>> = emptyMap()

    /**
     * A separate loaded flag is needed because null is a valid cached result; without it, a
     * missing or bad model would be read again on every call.
     */
    private var elevationModel: ElevationModel? = null
    private var elevationLoaded = false

    /**
     * Kind matching ignores case, so "valve" gives VALVE, and any kind outside the five listed,
     * including an empty one, falls back to JOINT.
     */
    private fun assetNodeCandidates(dataset: SceneDataset): List<PointCandidate> =
        dataset.nodes.map { node ->
            PointCandidate(
                id = PointCandidates.sceneNodeItemId(node.name),
                label = node.name,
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
        sourceLabel: String,
        realSegments: List<PipelineSegment> = emptyList(),
    ) {
        Log.i(TAG, geo.summary())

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
                modelMeta = null,
                orbit = null,
                annotationDraft = null,
                availableSystems = mediums,
                visibleSystems = mediums.toSet(),
                modelItems = computeItems(
                    geo.scene, it.visibleKinds, mediums.toSet(), it.renderConfig.verticalScale,
                    it.depthRangeM, it.colorByLine,
                ),
                assetAreas = groupedOptions,
                selectedAreaId = groupedOptions.maxByOrNull { opt -> opt.segmentCount }?.id,
                pointCandidates = PointCandidates.merge(
                    assetNodeCandidates(ds),
                    PointCandidates.fromLedger(ledgerDevices),
                    PointCandidates.fromInspections(ledgerInspections),
                ),
                mediumRoutingMenu = buildMenu(geo.scene, ledgerDevices),
                planPick = null,
                info = sourceLabel,
                geoSceneOrigin = if (geo.isGeo) geo.origin else null,
                isGeoScene = geo.isGeo,
                geoFallbackReason = geo.fallbackReason,
                mergedCameraFit = geo.mergedCameraFit,
                mergedBoundsM = geo.mergedBoundsM,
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
            Log.i(TAG, "elevation load failed: ${t.message}")
            null
        }
        return elevationModel
    }

}
