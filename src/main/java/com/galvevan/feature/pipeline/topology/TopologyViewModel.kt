/*
 * Drives a pipeline topology screen by loading ledger devices, recent inspections and area
 * segments, building a topology view with area geometry laid over it, and publishing everything
 * through one UiState flow. Loading runs refresh → onDataLoaded → applyDataView → fit:
 * applyDataView filters the base view by the visible circuits, and fit computes the fitted
 * transform once the canvas size is known. User zoom and pan are stored apart from that fitted
 * transform and combined by effectiveTransform, which hit-testing in select also uses. baseView,
 * filteredView, unowned and the ledger lists are mutable fields shared by these steps, so
 * applyDataView must run after any of them changes.
 */
package com.galvevan.feature.pipeline.topology

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.render.FitTransform
import com.galvevan.core.domain.render.LinePalette
import com.galvevan.core.domain.render.RenderNode
import com.galvevan.core.domain.render.RenderSegment
import com.galvevan.core.domain.render.RenderStats
import com.galvevan.core.domain.render.RoomPolyline
import com.galvevan.core.domain.render.TopologyPolyline
import com.galvevan.core.domain.render.TopologyPolylineAssembler
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.render.UnownedSegment
import com.galvevan.core.domain.render.UnownedSegments
import com.galvevan.core.domain.routemenu.RouteMenu
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.routemenu.RouteSectionSpec
import com.galvevan.core.domain.search.PointCandidate
import com.galvevan.core.domain.search.PointCandidates
import com.galvevan.core.domain.topology.HubAnchor
import com.galvevan.core.domain.topology.ScenePoint
import com.galvevan.core.domain.topology.applyRoomGeometry
import com.galvevan.core.domain.topology.buildLedgerTopology
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase

import kotlin.math.hypot
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TopologyViewModel(
  private val ledgerRepository: LedgerRepository,
  private val importFullUseCase: ImportFullExchangeUseCase? = null,
  private val fullAssetReader: (suspend () -> String)? = null,
  /** 为空时使用 viewModelScope。 */
  private val scope: CoroutineScope? = null,
  private val ledgerInspectionRepository: LedgerInspectionRepository? = null,
  /** 与 areaRepository 一起用于加载全部区段及其所属区域。 */
  private val pipelineRepository: PipelineRepository? = null,
  /** 先取区域列表，再逐区域 segmentsOf(areaId)。 */
  private val areaRepository: AreaRepository? = null,
  /** 用于区域几何叠加与 unowned 区段还原。 */
  private val geoBridge: GeoBridge = DefaultGeoBridge(),
) : ViewModel() {
  /**
   * Resolved on every access: an injected scope wins, otherwise work runs in viewModelScope and is
   * cancelled with the ViewModel.
   */
  private val workScope: CoroutineScope get() = scope ?: viewModelScope

  /**
   * Single source of UI state; every mutation goes through update, so each change is a copy of the
   * previous UiState.
   */
  private val _state = MutableStateFlow(UiState())
  val state = _state.asStateFlow()

  /**
   * baseView is the unfiltered view from the last load; filteredView is what remains after the
   * circuit filter and is what hit-testing, focusing and centering read.
   */
  private var baseView: TopologyViewData? = null
  private var filteredView: TopologyViewData? = null
  /** 未归属拓扑的区段，供渲染与点选。 */
  private var unowned: List<UnownedSegment> = emptyList()
  /** 定位候选来源：台账设备与最近的巡检记录。 */
  private var ledgerDevices: List<LedgerDevice> = emptyList()
  /**
   * Kept between loads so applyDataView can rebuild search candidates whenever the circuit filter
   * changes.
   */
  private var ledgerInspections: List<LedgerInspection> = emptyList()

  /**
   * Canvas size in pixels, zero until onViewportChanged reports a positive size; fit, focusNode
   * and centerOnSegment skip transform work while either is zero.
   */
  private var canvasWidth = 0.0
  private var canvasHeight = 0.0

  init {
    // Loading starts as soon as the ViewModel is built, so the initial UiState has loading = true.
    refresh()
  }

  fun refresh(message: String? = null) {
    workScope.launch {
      // The optional message is shown alongside the reload, which is how importFullData reports
      // its counts.
      _state.update { it.copy(loading = true, message = message) }
      val devices = runCatching { ledgerRepository.list() }
        .getOrElse {
          // A failed ledger read stops the load and leaves the previously loaded view and fields
          // untouched.
          _state.update { s -> s.copy(loading = false, message = "读取台账失败：${it.message}") }
          return@launch
        }
      ledgerDevices = devices
      // Inspections are optional: a missing repository or a failed read both give an empty list,
      // not an error.
      ledgerInspections = ledgerInspectionRepository
        ?.let { repo -> runCatching { repo.recent(INSPECTION_CANDIDATE_LIMIT) }.getOrNull() }
        ?: emptyList()
      // With no devices, every view field and the viewport are reset so no stale topology stays on
      // screen.
      if (devices.isEmpty()) {
        baseView = null
        filteredView = null
        unowned = emptyList()
        _state.update {
          it.copy(
            loading = false,
            hasData = false,
            options = emptyList(),
            visibleCircuits = emptySet(),
            segments = emptyList(),
            polylines = emptyList(),
            nodes = emptyList(),
            unassociatedNodes = emptyList(),
            unownedSegments = emptyList(),
            roomPolylines = emptyList(),
            hubs = emptyList(),
            stats = RenderStats(0, 0, 0, 0),
            transform = null,
            zoom = 1.0,
            panX = 0.0,
            panY = 0.0,
            selection = null,
            unownedSelection = null,
            roomSelection = null,
            selectedNodeId = null,
            searchPoints = emptyList(),
            menu = RouteMenu(),
            circuitPalette = emptyMap(),
            message = message,
          )
        }
        return@launch
      }

      // Segment loading runs only when devices exist; its failures turn into empty lists, so the
      // topology still shows without area geometry or an unowned layer.
      val (segments, segmentAreas) = loadAllSegments()
      // 由台账建拓扑，再叠加区段的区域几何
      val topologyView = TopologyViewData.from(buildLedgerTopology(devices))
      // This local shadows the field; the field is assigned only inside onDataLoaded.
      val baseView = applyRoomGeometry(topologyView, segments, geoBridge)
      // Unowned segments are placed against the geometry-applied view, because they use its bounds
      // centre.
      val unowned = loadUnownedSegments(baseView, segments)
      onDataLoaded(baseView, message = message, unowned = unowned, segmentAreas = segmentAreas)
    }
  }

  /** 全量枚举区段（区域列表 → 逐区域 segmentsOf）：返回全部区段及区段名 → 区域名映射；读取失败按空处理。 */
  private suspend fun loadAllSegments(): Pair<List<PipelineSegment>, Map<String, String>> {
    val repo = pipelineRepository ?: return emptyList<PipelineSegment>() to emptyMap()
    val areas = areaRepository ?: return emptyList<PipelineSegment>() to emptyMap()
    // A failed area list counts as no areas, and a failed segmentsOf for one area drops only that
    // area's segments.
    val areaList = runCatching { areas.list() }.getOrDefault(emptyList())
    val all = areaList.flatMap { areaRow ->
      runCatching { repo.segmentsOf(areaRow.id) }.getOrDefault(emptyList())
        .map { s -> s to areaRow.name }
    }
    // associate keeps the last pair for a repeated key, so a segment name found in two areas maps
    // to the later area.
    return all.map { it.first } to all.associate { it.first.name to it.second }
  }

  /** 由全部区段还原 unowned 层，传入视图包围盒中心点。 */
  private fun loadUnownedSegments(
    baseView: TopologyViewData,
    allSegments: List<PipelineSegment>,
  ): List<UnownedSegment> {
    if (allSegments.isEmpty()) return emptyList()
    // A view without bounds passes a null union centre.
    val union = baseView.bounds?.let { ScenePoint(it.centerXM, it.centerZM) }
    return UnownedSegments.from(allSegments, geoBridge, referenceCenter = union)
  }

  /** 读取内置全量数据并导入，成功后刷新。 */
  fun importFullData() {
    // Without either the use case or the asset reader the call does nothing, and no message is
    // shown.
    val importFullUseCase = importFullUseCase ?: return
    val fullAssetReader = fullAssetReader ?: return
    workScope.launch {
      _state.update { it.copy(loading = true) }
      val xlsx = runCatching { fullAssetReader() }
        .getOrElse {
          _state.update { s -> s.copy(loading = false, message = "读取内置全量数据失败：${it.message}") }
          return@launch
        }
      // On success, loading stays true until the refresh it launches finishes, and the refresh
      // shows the ledger and segment counts.
      when (val r = importFullUseCase.import(xlsx)) {
        is Outcome.Ok -> refresh(message = "导入完成：${r.value.ledgerCount} 条台账、${r.value.segmentCount} 段管线")
        is Outcome.Failure -> {
          val err = r.reason
          // The detail is appended in parentheses only when present; for example code X with
          // detail Y reads X（Y）.
          val detail = err.detail?.let { "（$it）" }.orEmpty()
          _state.update { s -> s.copy(loading = false, message = "导入失败：${err.code}$detail") }
        }
      }
    }
  }

  /** 应用已构建的视图数据：更新分路选项、菜单与配色，并重算显示。 */
  internal fun onDataLoaded(
    view: TopologyViewData,
    message: String? = null,
    unowned: List<UnownedSegment> = emptyList(),
    segmentAreas: Map<String, String> = emptyMap(),
  ) {
    baseView = view
    this.unowned = unowned
    // Circuits with no segments are left out of the filter options; the palette below still covers
    // every ledger circuit.
    val options = view.circuits
      .filter { it.segmentIds.isNotEmpty() }
      .map { it.circuit }
    _state.update {
      it.copy(
        loading = false,
        hasData = view.stats.segmentCount > 0,
        options = options,
        visibleCircuits = options.toSet(),
        roomPolylines = view.roomPolylines,
        segmentAreas = segmentAreas,
        selection = null,
        unownedSelection = null,
        roomSelection = null,
        selectedNodeId = null,
        menu = buildMenu(view),
        circuitPalette = LinePalette.colorMap(ledgerDevices.map { it.circuit }),
        message = message,
      )
    }
    // The viewport is reset, so a new load always starts fitted at zoom 1 with no pan.
    applyDataView(resetViewport = true)
  }

  /** 路由菜单点区段：可见分路扩到该区段所在分路 → 定中放大并选中。 */
  fun selectRouteSection(sectionId: String) {
    val sectionSegment = baseView?.segments?.firstOrNull { it.id == sectionId }
    if (baseView == null || sectionSegment == null) {
      _state.update { it.copy(message = "该区段不在拓扑视图") }
      return
    }
    // Only the section's circuit is added; circuits the user already made visible stay visible.
    _state.update { it.copy(visibleCircuits = it.visibleCircuits + sectionSegment.circuit) }
    // This runs synchronously and refits before centring, so centring works from the fresh
    // transform and zoom 1.
    applyDataView(resetViewport = true)
    // applyDataView 已同步刷新 filteredView 与 transform
    val view = filteredView ?: return
    // The segment is looked up again in filteredView so the selection is built from the nodes that
    // are actually shown.
    val segment = view.segments.firstOrNull { it.id == sectionId } ?: return
    centerOnSegment(segment)
    _state.update {
      it.copy(
        selection = buildSelection(view, segment),
        unownedSelection = null,
        roomSelection = null,
        selectedNodeId = null,
        message = null,
      )
    }
  }

  /** 把区段中点定到视口中心（与 focusNode 同样的算法，按新缩放重算）。 */
  private fun centerOnSegment(segment: RenderSegment) {
    val transform = _state.value.transform ?: return
    if (canvasWidth <= 0.0 || canvasHeight <= 0.0) return
    // Zoom is raised to at least FOCUS_MIN_ZOOM but never lowered if the user is already closer.
    val targetZoom = max(_state.value.zoom, FOCUS_MIN_ZOOM)
    val effectiveScale = transform.scale * targetZoom
    val midX = (segment.from.x + segment.to.x) / 2.0
    val midZ = (segment.from.z + segment.to.z) / 2.0
    // Solves mid·scale·zoom + offset + pan = canvas/2 for pan; for canvas 1000×800, scale 2, zoom
    // 2, mid (100, 50) and offsets (20, 10), pan = (500 − 400 − 20, 400 − 200 − 10) = (80, 190).
    val newPanX = canvasWidth / 2.0 - midX * effectiveScale - transform.offsetX
    val newPanY = canvasHeight / 2.0 - midZ * effectiveScale - transform.offsetZ
    _state.update { it.copy(zoom = targetZoom, panX = newPanX, panY = newPanY) }
  }

  /** 由拓扑区段生成路由菜单项（端点名未知时显示「?」）。 */
  private fun buildMenu(view: TopologyViewData): RouteMenu {
    // Endpoint names come from nodes whose position equals the segment end; ends with no such node
    // show "?".
    val sectionSpecs = view.segments.map { segment ->
      val fromName = nodeAt(view, segment.from)?.name ?: "?"
      val toName = nodeAt(view, segment.to)?.name ?: "?"
      RouteSectionSpec(
        id = segment.id,
        label = "$fromName → $toName",
        subtitle = segment.cableModel.trim().ifEmpty { null },
        circuit = segment.circuit,
      )
    }
    return RouteMenuBuilder.build(
      areaLabel = null, // 台账拓扑无层级归属
      specs = sectionSpecs,
      note = "台账拓扑无区域/开闭所层级字段（不造数据）",
    )
  }

  /**
   * Non-positive sizes, such as during layout, are ignored and the last size is kept.
   */
  fun onViewportChanged(width: Int, height: Int) {
    if (width <= 0 || height <= 0) return
    canvasWidth = width.toDouble()
    canvasHeight = height.toDouble()
    // Only the first usable size fits; a later resize keeps the current transform until fitAll or
    // a reset.
    if (_state.value.transform == null) fit()
  }

  fun fitAll() {
    // Nothing has been loaded or fitted yet, so there is nothing to reset.
    if (_state.value.transform == null && filteredView == null) return
    _state.update { it.copy(zoom = 1.0, panX = 0.0, panY = 0.0) }
    fit()
  }

  fun toggleCircuit(circuit: String) {
    _state.update {
      val nextVisible = it.visibleCircuits.toMutableSet().apply {
        // add returns false when the circuit is already present, which turns the call into a
        // toggle.
        if (!add(circuit)) remove(circuit)
      }
      it.copy(visibleCircuits = nextVisible)
    }
    applyDataView(resetViewport = true)
  }

  fun selectAllCircuits() {
    _state.update { it.copy(visibleCircuits = it.options.toSet()) }
    applyDataView(resetViewport = true)
  }

  fun clearCircuits() {
    _state.update { it.copy(visibleCircuits = emptySet()) }
    applyDataView(resetViewport = true)
  }

  fun onPan(dxPx: Double, dyPx: Double) {
    // Panning is ignored until a transform exists, so offsets cannot build up before the first
    // fit.
    if (_state.value.transform == null) return
    _state.update { it.copy(panX = it.panX + dxPx, panY = it.panY + dyPx) }
  }

  fun onZoom(factor: Double, focalX: Double, focalY: Double) {
    // Rejects factors that would make zoom zero, negative or non-finite.
    if (factor <= 0.0 || factor.isInfinite() || factor.isNaN()) return
    val current = _state.value
    val transform = current.transform ?: return
    // Clamping can shrink the step, so pan uses the factor actually applied; zoom 15 with factor 2
    // gives 20, an applied factor of 20/15.
    val nextZoom = (current.zoom * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
    val appliedFactor = nextZoom / current.zoom
    // Keeps the scene point under the focal pixel fixed; with offsetX 10, panX 0, zoom 1, factor 2
    // and focalX 110 this gives 110 − 10 − 100·2 = −100, and the point maps back to 10 − 100 +
    // 2·100 = 110.
    val nextPanX = focalX - transform.offsetX -
      (focalX - transform.offsetX - current.panX) * appliedFactor
    val nextPanY = focalY - transform.offsetZ -
      (focalY - transform.offsetZ - current.panY) * appliedFactor
    _state.update { it.copy(zoom = nextZoom, panX = nextPanX, panY = nextPanY) }
  }

  fun select(pxX: Double, pyX: Double, tolerancePx: Double) {
    // With no fitted transform nothing can be hit, so any current selection is cleared.
    val transform = effectiveTransform(_state.value) ?: run {
      clearSelection()
      return
    }
    // 屏幕像素 → 场景米（含缩放/平移），在场景空间与段命中
    val point = ScenePoint(
      (pxX - transform.offsetX) / transform.scale,
      (pyX - transform.offsetZ) / transform.scale,
    )
    val view = filteredView
    // The nearest segment is found in scene space, but the tolerance is checked in screen pixels
    // by mapping the hit point back through the same transform.
    val hit = view?.nearestSegment(point)?.takeIf {
      hypot(transform.applyX(it.point.x) - pxX, transform.applyZ(it.point.z) - pyX) <= tolerancePx
    }
    if (view != null && hit != null) {
      _state.update {
        it.copy(
          selection = buildSelection(view, hit.segment),
          unownedSelection = null,
          roomSelection = null,
          selectedNodeId = null,
        )
      }
      return
    }
    // 区域轮廓可点选
    val roomHit = view?.nearestRoomPolyline(point)?.takeIf {
      hypot(transform.applyX(it.point.x) - pxX, transform.applyZ(it.point.z) - pyX) <= tolerancePx
    }
    if (view != null && roomHit != null) {
      val room = roomHit.polyline
      _state.update {
        it.copy(
          selection = null,
          unownedSelection = null,
          roomSelection = RoomSelection(
            segmentId = room.segmentId,
            name = room.name,
            circuit = room.circuit,
            lengthM = room.lengthM,
            revision = room.revision,
          ),
          selectedNodeId = null,
        )
      }
      return
    }
    // 没点中拓扑线与区域轮廓 → 再命中 unowned 段；都没中才清空
    val unownedHit = nearestUnowned(point)?.takeIf {
      hypot(transform.applyX(it.point.x) - pxX, transform.applyZ(it.point.z) - pyX) <= tolerancePx
    }
    if (unownedHit != null) {
      val segment = unownedHit.segment
      _state.update {
        it.copy(
          selection = null,
          unownedSelection = UnownedSelection(
            id = segment.id,
            name = segment.name,
            medium = segment.medium,
            burialDepthMm = segment.burialDepthMm,
            lengthM = segment.lengthM,
          ),
          roomSelection = null,
          selectedNodeId = null,
        )
      }
      return
    }
    // Any tap that misses all three layers clears every selection, including a focused node.
    clearSelection()
  }

  /** 场景空间最近的 unowned 段（逐段 clamp 投影），跳过 outlier。 */
  private fun nearestUnowned(point: ScenePoint): UnownedHit? {
    var best: UnownedHit? = null
    var bestDist = Double.MAX_VALUE
    unowned.forEach { segment ->
      if (segment.outlier) return@forEach
      // Each consecutive point pair is one piece; a segment with fewer than two points adds
      // nothing.
      for (i in 0 until segment.points.size - 1) {
        val a = segment.points[i]
        val b = segment.points[i + 1]
        val dx = b.x - a.x
        val dz = b.z - a.z
        val lenSq = dx * dx + dz * dz
        // Projection onto the piece clamped to its ends; a = (0,0), b = (10,0), point (15,3) gives
        // param 1.5 → 1, foot (10,0), distance √34 ≈ 5.83. A zero-length piece uses a itself.
        val param = if (lenSq <= 0.0) 0.0
        else (((point.x - a.x) * dx + (point.z - a.z) * dz) / lenSq).coerceIn(0.0, 1.0)
        val px = a.x + dx * param
        val pz = a.z + dz * param
        val dist = hypot(px - point.x, pz - point.z)
        // Strict comparison keeps the earlier piece on ties.
        if (dist < bestDist) {
          bestDist = dist
          best = UnownedHit(segment, ScenePoint(px, pz))
        }
      }
    }
    // Null when there are no usable segments; select then clears the selection.
    return best
  }

  fun clearSelection() {
    _state.update { it.copy(selection = null, unownedSelection = null, roomSelection = null, selectedNodeId = null) }
  }

  /** 定位到节点：可行时视口居中并放大，记为选中节点；节点不在视图或无坐标时提示。 */
  fun focusNode(nodeId: String) {
    val view = filteredView
    val node = view?.nodes?.firstOrNull { it.id == nodeId }
    val position = node?.position
    // Nodes without coordinates count as not present, since they cannot be centred.
    if (node == null || position == null) {
      _state.update { it.copy(message = "该点不在拓扑视图") }
      return
    }
    val transform = _state.value.transform
    // Before a fit, the node is still marked selected but the viewport is left alone.
    if (transform != null && canvasWidth > 0.0 && canvasHeight > 0.0) {
      // 把设备定到视口中心：mid * (transform.scale*zoom) + offset + pan == (canvas/2)
      val targetZoom = max(_state.value.zoom, FOCUS_MIN_ZOOM)
      val effectiveScale = transform.scale * targetZoom
      val newPanX = canvasWidth / 2.0 - position.x * effectiveScale - transform.offsetX
      val newPanY = canvasHeight / 2.0 - position.z * effectiveScale - transform.offsetZ
      _state.update {
        it.copy(
          zoom = targetZoom,
          panX = newPanX,
          panY = newPanY,
          selection = null,
          unownedSelection = null,
          roomSelection = null,
          selectedNodeId = nodeId,
          message = null,
        )
      }
    } else {
      _state.update { it.copy(selection = null, unownedSelection = null, roomSelection = null, selectedNodeId = nodeId, message = null) }
    }
  }

  fun consumeMessage() {
    _state.update { it.copy(message = null) }
  }

  private fun fit() {
    val view = filteredView
    // Both a view and a usable canvas are needed; otherwise the transform becomes null and
    // gestures are ignored until the next fit.
    val transform = if (view != null && canvasWidth > 0.0 && canvasHeight > 0.0) {
      view.fitTransform(canvasWidth, canvasHeight)
    } else {
      null
    }
    _state.update { it.copy(transform = transform) }
  }

  private fun applyDataView(resetViewport: Boolean) {
    val base = baseView
    // Without a base view every drawable list, selection and the menu are cleared.
    if (base == null) {
      filteredView = null
      _state.update {
        it.copy(
          segments = emptyList(),
          polylines = emptyList(),
          nodes = emptyList(),
          unassociatedNodes = emptyList(),
          unownedSegments = emptyList(),
          roomPolylines = emptyList(),
          hubs = emptyList(),
          stats = RenderStats(0, 0, 0, 0),
          transform = null,
          selection = null,
          unownedSelection = null,
          roomSelection = null,
          selectedNodeId = null,
          searchPoints = emptyList(),
          menu = RouteMenu(),
        )
      }
      return
    }

    // 全部分路可见时沿用原视图，否则按可见分路过滤
    val previous = _state.value
    // If every circuit of the base view is visible, the unfiltered view is reused; extra names in
    // the visible set do not force filtering.
    val view = if (previous.visibleCircuits.containsAll(base.circuits.map { it.circuit }.toSet())) {
      base
    } else {
      base.filter(previous.visibleCircuits)
    }
    filteredView = view
    val visibleSegments = view.segments
    // 选中项已不在可见视图中则撤销
    val selection = previous.selection
      ?.takeIf { sel -> visibleSegments.any { it.id == sel.segmentId } }
    val selectedNodeId = previous.selectedNodeId
      ?.takeIf { id -> view.nodes.any { it.id == id && it.position != null } }
    val unownedSelection = previous.unownedSelection
      ?.takeIf { sel -> unowned.any { it.id == sel.id && !it.outlier } }
    val roomSelection = previous.roomSelection
      ?.takeIf { sel -> view.roomPolylines.any { it.segmentId == sel.segmentId } }
    // 定位候选 = 台账 ∪ 拓扑 ∪ 巡检点位
    val searchPoints = PointCandidates.merge(
      PointCandidates.fromLedger(ledgerDevices),
      PointCandidates.fromTopology(view),
      PointCandidates.fromInspections(ledgerInspections),
    )
    _state.update {
      it.copy(
        segments = visibleSegments,
        polylines = TopologyPolylineAssembler.assemble(visibleSegments),
        nodes = view.nodes.filter { n -> n.position != null },
        unassociatedNodes = view.association().unassociated,
        unownedSegments = unowned,
        roomPolylines = view.roomPolylines,
        hubs = view.hubs,
        stats = view.stats,
        transform = if (resetViewport) null else it.transform,
        zoom = if (resetViewport) 1.0 else it.zoom,
        panX = if (resetViewport) 0.0 else it.panX,
        panY = if (resetViewport) 0.0 else it.panY,
        selection = selection,
        unownedSelection = unownedSelection,
        roomSelection = roomSelection,
        selectedNodeId = selectedNodeId,
        searchPoints = searchPoints,
      )
    }
    if (resetViewport) fit()
  }

  private fun buildSelection(view: TopologyViewData, segment: RenderSegment): SelectionInfo {
    // Used to mark endpoints that are circuit-centre hubs.
    val hubIds = view.hubs.map { it.id }.toSet()
    val fromRef = endpointOf(view, hubIds, segment.from)
    val toRef = endpointOf(view, hubIds, segment.to)
    // Unmatched endpoints have empty ids and are left out, so they can't link neighbours.
    val endpoints = setOfNotNull(fromRef.id.ifEmpty { null }, toRef.id.ifEmpty { null })
    val neighbors = view.segments
      .filter { it.id != segment.id }
      .filter { segment ->
        val segmentFrom = nodeAt(view, segment.from)?.id
        val segmentTo = nodeAt(view, segment.to)?.id
        (segmentFrom != null && endpoints.contains(segmentFrom)) ||
          (segmentTo != null && endpoints.contains(segmentTo))
      }
      .map { it.id }
    val pipelineName = pipelineSegmentNameOf(segment)
    return SelectionInfo(
      segmentId = segment.id,
      circuit = segment.circuit,
      from = fromRef,
      to = toRef,
      lengthM = segment.lengthM,
      neighborSegmentIds = neighbors,
      pipelineSegmentName = pipelineName,
    )
  }

  /** 区段名 = 首个台账 id 推得的段名；无台账时为 null。 */
  private fun pipelineSegmentNameOf(segment: RenderSegment): String? =
    segment.ledgerIds.firstOrNull()?.let { RouteMenuBuilder.segmentNameFromLedgerId(it) }

  private fun endpointOf(
    view: TopologyViewData,
    hubIds: Set<String>,
    point: ScenePoint,
  ): EndpointRef {
    // An unmatched point gives an empty id, the unknown-node name, labeled false and hub false.
    val node = nodeAt(view, point)
    return EndpointRef(
      id = node?.id.orEmpty(),
      name = node?.name ?: "未知节点",
      labeled = node?.position != null,
      hub = node?.id in hubIds,
    )
  }

  /**
   * Returns the first positioned node at the given point; the tolerance is so small that this is
   * effectively an exact coordinate match, and nodes without positions never match.
   */
  private fun nodeAt(view: TopologyViewData, point: ScenePoint) =
    view.nodes.firstOrNull {
      val nodePoint = it.position ?: return@firstOrNull false
      hypot(nodePoint.x - point.x, nodePoint.z - point.z) < ENDPOINT_MATCH_M
    }

  /**
   * Immutable snapshot of the screen; transform is the fitted base, and zoom and pan are the
   * user's changes on top of it.
   */
  data class UiState(
    val loading: Boolean = true,
    val hasData: Boolean = false,
    val options: List<String> = emptyList(),
    val visibleCircuits: Set<String> = emptySet(),
    val segments: List<RenderSegment> = emptyList(),
    /** 段聚合成的连续折线（TopologyPolylineAssembler）。 */
    val polylines: List<TopologyPolyline> = emptyList(),
    val nodes: List<RenderNode> = emptyList(),
    val unassociatedNodes: List<RenderNode> = emptyList(),
    /** 未归属拓扑的区段（可点选）。 */
    val unownedSegments: List<UnownedSegment> = emptyList(),
    /** 区域轮廓折线（可点选）。 */
    val roomPolylines: List<RoomPolyline> = emptyList(),
    /** 各分路中心虚拟枢纽。 */
    val hubs: List<HubAnchor> = emptyList(),
    /** 区段名 → 所属区域名；空 = 未加载。 */
    val segmentAreas: Map<String, String> = emptyMap(),
    val stats: RenderStats = RenderStats(0, 0, 0, 0),
    val transform: FitTransform? = null,
    val zoom: Double = 1.0,
    val panX: Double = 0.0,
    val panY: Double = 0.0,
    val selection: SelectionInfo? = null,
    val unownedSelection: UnownedSelection? = null,
    val roomSelection: RoomSelection? = null,
    /** 定位选中的节点 id，与选线相互独立。 */
    val selectedNodeId: String? = null,
    /** 搜索用的定位候选（由 applyDataView 刷新）。 */
    val searchPoints: List<PointCandidate> = emptyList(),
    /** 路由菜单。 */
    val menu: RouteMenu = RouteMenu(),
    /** circuit → 颜色值（LinePalette.colorMap）。 */
    val circuitPalette: Map<String, Int> = emptyMap(),
    val message: String? = null,
  )

  /** 选中的一条区段；端点按坐标匹配节点，未匹配的显示「未知节点」。 */
  data class SelectionInfo(
    val segmentId: String,
    val circuit: String,
    val from: EndpointRef,
    val to: EndpointRef,
    val lengthM: Double,
    val neighborSegmentIds: List<String>,
    /** 由首个台账 id 推得的区段名；无台账时为 null。 */
    val pipelineSegmentName: String? = null,
  )

  /**
   * Endpoint of a selected segment, as resolved by endpointOf.
   */
  data class EndpointRef(
    val id: String,
    val name: String,
    /** false = 端点节点无坐标。 */
    val labeled: Boolean,
    /** true = 端点是分路中心虚拟枢纽。 */
    val hub: Boolean,
  )

  /**
   * Details of a tapped unowned segment, copied from the segment at tap time.
   */
  data class UnownedSelection(
    val id: String,
    val name: String,
    val medium: String,
    val burialDepthMm: Long?,
    val lengthM: Double,
  )

  /**
   * Nearest unowned segment and the foot of the projection, in scene units.
   */
  private data class UnownedHit(val segment: UnownedSegment, val point: ScenePoint)

  companion object {
    // Bounds for user zoom relative to the fitted scale.
    const val MIN_ZOOM = 0.2
    const val MAX_ZOOM = 20.0
    private const val ENDPOINT_MATCH_M = 0.000001
    // Focusing raises zoom to at least this value.
    const val FOCUS_MIN_ZOOM = 2.0
    /** 定位候选所取的最近巡检记录条数。 */
    private const val INSPECTION_CANDIDATE_LIMIT = 100_000

    /** 有效变换 = 拟合基础变换叠加用户缩放/平移；点选命中使用同一变换。 */
    fun effectiveTransform(state: UiState): FitTransform? {
      // Scale is multiplied by zoom and offsets shifted by pan; base scale 2, offsetX 20, zoom 3
      // and panX 80 give scale 6 and offsetX 100.
      val base = state.transform ?: return null
      return FitTransform(
        scale = base.scale * state.zoom,
        offsetX = base.offsetX + state.panX,
        offsetZ = base.offsetZ + state.panY,
      )
    }
  }

  /** 选中区域轮廓时的信息。 */
  data class RoomSelection(
    val segmentId: String,
    val name: String,
    val circuit: String?,
    val lengthM: Double,
    val revision: Int,
  )
}
