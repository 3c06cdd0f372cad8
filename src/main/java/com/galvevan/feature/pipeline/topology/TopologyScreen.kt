/*
 * Renders the pipeline topology screen: a top app bar, a body that shows a loading state, an empty
 * state or the topology canvas, and floating panels stacked above the Scaffold. State comes from
 * TopologyViewModel.state. User actions flow back as view-model calls: tap selection, pan, zoom,
 * viewport size, focusing a node, picking a route section, import and overview reset. Those calls
 * produce new UiState, which recomposes the canvas. Panel visibility and the basemap choice are
 * local remembered state and are never sent to the view model. TopologyCanvas maps scene x/z to
 * screen pixels through the FitTransform from TopologyViewModel.effectiveTransform and paints its
 * layers in a fixed back-to-front order.
 */
package com.galvevan.feature.pipeline.topology

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.render.FitTransform
import com.galvevan.core.domain.render.RenderNode
import com.galvevan.core.domain.render.UnownedSegment
import com.galvevan.core.map.BasemapController
import com.galvevan.core.map.BasemapSelectionMemory
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.map.BasemapTilePlanner
import com.galvevan.core.map.SceneGeoFrame
import com.galvevan.core.map.drawBasemap
import com.galvevan.core.map.rememberBasemapController
import com.galvevan.core.map.rememberBasemapState
import com.galvevan.core.trench.TrenchConfigPanel
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette
import com.galvevan.core.ui.theme.asNumeric
import com.galvevan.feature.pipeline.search.PointSearchPanel
import com.galvevan.feature.pipeline.search.RouteMenuPanel

import java.util.Locale

internal const val BASEMAP_OVERLAY_KEY = "topology"
private const val CANVAS_MIN_HEIGHT_DP = 160
private const val HEADER_MIN_HEIGHT_DP = 96
private const val HUB_RADIUS_DP = 5f
private const val LINE_WIDTH_DP = 2.5f
private const val NODE_RADIUS_DP = 3f
private const val TAP_TOLERANCE_DP = 12f
private const val TOPOLOGY_ACTION_COUNT = 2
private const val TOPOLOGY_NARROW_INLINE_ACTIONS = 1

internal val CANVAS_BACKGROUND: Color = BlueprintPalette.paper

/** Blueprint roles: segments ink4, nodes ink2, hub amber, selection blue. */
private val FALLBACK_COLOR: Color = BlueprintPalette.ink4
private val NODE_COLOR: Color = BlueprintPalette.ink2
/**
 * Unassociated nodes are drawn only as outlines in this color, so they read as hollow rings next
 * to the filled NODE_COLOR dots.
 */
private val UNASSOCIATED_COLOR: Color = BlueprintPalette.outlineVariant
private val HUB_COLOR: Color = BlueprintPalette.amber
/**
 * One color is shared by every highlight: the selected pipeline segment, room segment, unowned
 * segment and the ring around the selected node.
 */
private val SELECT_COLOR: Color = BlueprintPalette.blue

// Unowned segments get a file-local slate color.
private val UNOWNED_COLOR: Color = Color(0xFF6B7A8F)

// Calibrated room segments get a file-local color of their own.
private val ROOM_COLOR: Color = Color(0xFF0E7490)

/**
 * guideTarget maps a key to an extra Modifier; the only key used is "topology.more", and it is
 * applied to the top-end button row. When guideTarget is null, a plain Modifier is used instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopologyScreen(
    viewModel: TopologyViewModel,
    onBack: () -> Unit,
    /** Opens the correction flow for a room segment (its id is passed). */
    onStartCorrection: (String) -> Unit = {},
    guideTarget: ((String) -> Modifier)? = null,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen keeps the last state while it is in the background.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // First non-null name wins: the pipeline selection's pipelineSegmentName, then the room
    // selection, then the unowned selection. If a pipeline selection and a room selection are both
    // set, the pipeline name is used.
    val selectedSegmentName: String? =
        state.selection?.pipelineSegmentName ?: state.roomSelection?.name
            ?: state.unownedSelection?.name
    // Looks up the area by segment name. A null name or a missing key yields "", so the trench
    // panel always gets a non-null string.
    val selectedSegmentArea: String =
        selectedSegmentName?.let { state.segmentAreas[it] }.orEmpty()
    val density = LocalDensity.current
    // Converts the tap radius to pixels. For example, 12 dp at density 2.0 gives 24 px, which is
    // later passed to selectAt as the hit-test tolerance.
    val tapTolerancePx = with(density) { TAP_TOLERANCE_DP.dp.toPx() }
    // These panel flags use plain remember, so they survive recomposition but reset on
    // configuration change.
    var showSearch by remember { mutableStateOf(false) }
    var showRouteMenu by remember { mutableStateOf(false) }
    val showTrenchState = remember { mutableStateOf(false) }
    var showTrench by showTrenchState
    var overflowOpen by remember { mutableStateOf(false) }
    // Basemap imagery is a raster drawn under the scene.
    val basemapState = remember { mutableStateOf(BasemapSelectionMemory.initial()) }
    // The same controller instance is handed to the canvas, where rememberBasemapState uses it for
    // every basemap source it is given.
    val basemapController = rememberBasemapController()
    Box(Modifier.fillMaxSize()) {
        Scaffold(topBar = {
            BoxWithConstraints {
                TopAppBar(
                    title = {
                        Column {
                            Text("拓扑视图", fontWeight = FontWeight.SemiBold)
                            // The blueprint scale is the effective transform's pixels per metre;
                            // toInt truncates it, so a scale of 2.9 prints as 2.
                            Text(
                                "BLUEPRINT · SCALE ${(TopologyViewModel.effectiveTransform(state)?.scale ?: 1.0).toInt()}:1",
                                style = MaterialTheme.typography.labelSmall.asNumeric(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    navigationIcon = { BackIconButton(onClick = onBack) },
                    actions = {
                        // Resets zoom and pan to the fitted overview.
                        TextButton(onClick = viewModel::fitAll) { fullOverviewLabel() }
                        ToolIconButton(
                            Icons.Outlined.Search,
                            description = "搜索线路或区段",
                            onClick = { showSearch = true },
                        )
                        IconActionBox {
                            // The item's click closes the overflow before opening the route panel.
                            // The anchor button only sets overflowOpen, which is what expands the
                            // DropdownMenu below.
                            IconActionMenuItem(
                                icon = Icons.Outlined.Menu,
                                description = "路由列表",
                                label = "路由列表",
                                tooltipText = "路由列表",
                                onClick = {
                                    overflowOpen = false
                                    showRouteMenu = true
                                },
                                anchor = {
                                    IconButton(onClick = { overflowOpen = true }) {
                                        FlowAxisMarkIcon(
                                            role = FlowAxisMarkRole.MENU,
                                            contentDescription = "更多",
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                },
                            )
                            // Visibility is bound to overflowOpen, and dismissing resets it, so
                            // the menu closes on outside taps.
                            DropdownMenu(
                                expanded = overflowOpen,
                                onDismissRequest = { overflowOpen = false },
                            ) {
                                // The item closes the menu first and then calls
                                // unopenedFeature.
                                androidx.compose.material3.DropdownMenuItem(
                                    text = { Text("设备管路") },
                                    leadingIcon = {
                                        Icon(Icons.Outlined.Storage, contentDescription = "设备管路")
                                    },
                                    onClick = {
                                        overflowOpen = false
                                        unopenedFeature()
                                    },
                                )
                            }
                        }
                    },
                )
            }
        }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // Loading takes precedence over hasData, so the canvas appears only once loading
                // is done and data exists; otherwise the empty state offers importDefaults.
                if (state.loading) {
                    Box(Modifier.weight(1f).fillMaxWidth()) { CenterBox { loadingIndicator() } }
                } else if (!state.hasData) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        EmptyState(onImport = viewModel::importFullData)
                    }
                } else {
                    // weight(1f) gives the canvas whatever height remains after the optional
                    // message text placed below it in the same Column.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                        // Every callback is a view-model method reference, so the canvas holds no
                        // selection or viewport state of its own and only renders what UiState
                        // says.
                        TopologyBoxContent(
                            guideTarget = guideTarget,
                            state = stateHolder,
                            onStartCorrection = onStartCorrection,
                            showTrench = showTrenchState,
                            viewModel = viewModel,
                            basemapController = basemapController,
                            tapTolerancePx = tapTolerancePx,
                            basemap = basemapState,
                        )
                        // The action row sits over the canvas's top-end corner. The guide modifier
                        // is chained after the alignment, so it targets the row itself.
                        Row(
                            Modifier.align(Alignment.TopEnd)
                                .then(guideTarget?.invoke("topology.more") ?: Modifier),
                        ) {
                            // Recomputes the name with the same precedence as selectedSegmentName,
                            // so the edit button and the trench panel refer to the same segment.
                            val segmentName =
                                state.selection?.pipelineSegmentName ?: state.roomSelection?.name
                                    ?: state.unownedSelection?.name
                            // The edit button appears only when some segment is selected. Its
                            // label adds the segment's area from segmentAreas, or nothing if the
                            // area is missing.
                            if (segmentName != null) {
                                TextButton(onClick = { showTrench = true }) {
                                    Text("编辑 $segmentName（${state.segmentAreas[segmentName].orEmpty()}）")
                                }
                            }
                        }
                        // Pinned to the bottom edge while a room segment is selected. Its button
                        // passes that room's segmentId to onStartCorrection.
                        state.roomSelection?.let { room ->
                            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()) {
                                RoomSummary(room, onClick = { onStartCorrection(room.segmentId) })
                            }
                        }
                    }
                }
                // The message row is rendered after the body in every branch, so it also shows
                // under the loading and empty states.
                state.message?.let {
                    Text(
                        it,
                        modifier =
                            Modifier.fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // These panels are drawn in the outer Box after the Scaffold, so they stack above both the
        // app bar and the canvas.
        if (showSearch) {
            // Choosing a candidate focuses it by id through the view model and then closes the
            // panel.
            PointSearchPanel(
                candidates = state.searchPoints,
                onSelect = { point ->
                    viewModel.focusNode(point.id)
                    showSearch = false
                },
                onDismiss = { showSearch = false },
            )
        }
        if (showRouteMenu) {
            // Picking a route hands its section id to selectRouteSection and closes the menu in
            // the same click.
            RouteMenuPanel(
                menu = state.menu,
                onSelectRoute = { sectionId ->
                    viewModel.selectRouteSection(sectionId)
                    showRouteMenu = false
                },
                onDismiss = { showRouteMenu = false },
            )
        }
        // The panel needs both the flag and a non-blank name. If the selection is cleared while
        // the panel is open, the panel disappears but showTrench stays true, so it reappears on
        // the next selection.
        if (showTrench && !selectedSegmentName.isNullOrBlank()) {
            // Floating tool card anchored to the right edge.
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // isNullOrBlank has a Kotlin contract, so selectedSegmentName is smart-cast to a
                // non-null String here.
                TrenchConfigPanel(
                    areaName = selectedSegmentArea,
                    segmentName = selectedSegmentName,
                    onClose = { showTrench = false },
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
    }
}

@Composable
private fun CenterBox(content: @Composable () -> Unit) {
    // Fills the available space and centers its single child.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/** Clickable search entry styled as a rounded search box. */
@Composable
private fun TopSearchBox(onClick: () -> Unit) {
    // widthIn keeps the box between 180 and 280 dp. clickable comes before padding, so the padded
    // area is also tappable. The semantics description gives screen readers a label for the box.
    Row(
        modifier =
            Modifier
                .widthIn(min = 180.dp, max = 280.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(18.dp),
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics { contentDescription = "搜索线路或区段" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "搜索线路 / 区段",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun EmptyState(onImport: () -> Unit) {
    // Centers one card holding a heading, an explanation of how the topology is built, and a
    // full-width import button wired to onImport.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BlueprintCard(modifier = Modifier.fillMaxWidth()) {
            Text("暂无管线数据", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "拓扑视图由电缆台账记录构建（可靠段 = 两端均为锚点的边）。首次使用请导入内置全量数据" +
                    "（pipeline-full-v2：台账/管点/管段/巡检/标准）后查看。",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onImport,
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.control,
            ) {
                importLabel()
            }
        }
    }
}

@Composable
internal fun StatsBar(state: TopologyViewModel.UiState) {
    // Only non-outlier unowned segments are counted, which matches the canvas, where outliers are
    // never drawn. The unassociated and unowned parts are left out of the line when their counts
    // are zero.
    val unowned = state.unownedSegments.count { !it.outlier }
    Text(
        "节点 ${state.stats.nodeCount} · 段 ${state.stats.segmentCount} · 线路 ${state.options.size}" +
            " · 枢纽 ${state.stats.hubCount}" +
            (if (state.unassociatedNodes.isEmpty()) "" else " · 未关联 ${state.unassociatedNodes.size}") +
            (if (unowned != 0) " · 无归属 $unowned" else ""),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall.asNumeric(),
    )
}

/** Segment inspection: endpoints / length / neighbors. */
@Composable
internal fun SelectionSummary(
    info: TopologyViewModel.SelectionInfo,
    onFocus: () -> Unit,
    onClear: () -> Unit = {},
) {
    // Both endpoints go through endpointLabel, so each shows its name plus a role tag.
    val from = endpointLabel(info.from)
    val to = endpointLabel(info.to)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
    ) {
        // Locale.US keeps "." as the decimal separator on any device locale. "%.2f" prints a
        // length of 3.14159 as "3.14".
        Text(
            "选中 ${info.circuit} · ${info.segmentId}\n起 $from → 止 $to" +
                " · 段长 " + String.format(Locale.US, "%.2f", info.lengthM) + " m" +
                " · 近邻 ${info.neighborSegmentIds.size} 段",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall.asNumeric(),
        )
        Row {
            TextButton(onClick = onFocus) { selectionFocusLabel() }
            TextButton(onClick = onClear) { selectionClearLabel() }
        }
    }
}

/** Located node: name, circuit and non-blank aliases. */
@Composable
internal fun NodeSummary(node: RenderNode) {
    // Blank aliases are dropped; if none remain, the whole alias part is omitted, otherwise the
    // rest are joined with "/".
    val aliases = node.aliases.filter { it.isNotBlank() }
    Text(
        "定位点位 ${node.name} · ${node.circuit}" +
            (if (aliases.isEmpty()) "" else " · 别名 ${aliases.joinToString("/")}"),
        color = MaterialTheme.colorScheme.tertiary,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** A selected calibrated room segment: name + length + revision and an action button. */
@Composable
internal fun RoomSummary(
    selection: TopologyViewModel.RoomSelection,
    onClick: () -> Unit = {},
) {
    // A null circuit yields an empty string, so the separator appears only when a circuit exists.
    val circuit = selection.circuit?.let { " · $it" }.orEmpty()
    // One decimal with Locale.US, so a length of 7.04 prints as "7.0".
    Text(
        "已纠偏 ${selection.name}$circuit · 段长 " +
            String.format(Locale.US, "%.1f", selection.lengthM) +
            " m · 修订 ${selection.revision}",
        color = ROOM_COLOR,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall.asNumeric(),
    )
    TextButton(onClick = onClick) { roomActionLabel() }
}

/** A selected unowned segment: name, medium, burial depth and length, plus an action button. */
@Composable
internal fun UnownedSummary(
    selection: TopologyViewModel.UnownedSelection,
    onClick: () -> Unit = {},
) {
    // The burial-depth part is omitted entirely when burialDepthMm is null.
    val depth = selection.burialDepthMm?.let { " · 埋深 $it mm" }.orEmpty()
    Text(
        "无归属段 ${selection.name} · ${selection.medium}$depth · 段长 " +
            String.format(Locale.US, "%.1f", selection.lengthM) + " m",
        color = UNOWNED_COLOR,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        style = MaterialTheme.typography.bodySmall.asNumeric(),
    )
    TextButton(onClick = onClick) { unownedActionLabel() }
}

/**
 * Hub is checked before labeled, so an endpoint that is both a hub and labeled shows the hub role.
 */
private fun endpointLabel(ref: TopologyViewModel.EndpointRef): String {
    val role =
        when {
            ref.hub -> "枢纽"
            ref.labeled -> "标注节点"
            else -> "未标注"
        }
    return "${ref.name}($role)"
}

@Composable
internal fun CircuitFilterBar(
    circuits: List<String>,
    selectedCircuits: Set<String>,
    onToggle: (String) -> Unit,
    onAll: () -> Unit,
    onNone: () -> Unit,
) {
    // Chips scroll horizontally, so any number of circuits fits on one row. Each chip shows as
    // selected when its circuit is in selectedCircuits and reports a toggle through onToggle;
    // onAll and onNone leave the set change to the caller.
    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            circuits.forEach { c ->
                FilterChip(
                    selected = c in selectedCircuits,
                    onClick = { onToggle(c) },
                    label = { Text(c) },
                    shape = AppShapes.micro,
                )
            }
        }
        Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onAll) { allLabel() }
            TextButton(onClick = onNone) { noneLabel() }
        }
    }
}

/**
 * Draws the topology scene over an optional basemap and reports taps, pan/zoom
 * gestures and the viewport size.
 */
@Composable
fun TopologyCanvas(
    state: TopologyViewModel.UiState,
    basemap: BasemapSource,
    basemapController: BasemapController,
    tapTolerancePx: Float,
    onSelect: (Double, Double, Double) -> Unit,
    onPan: (Double, Double) -> Unit,
    onZoom: (Double, Double, Double) -> Unit,
    onViewport: (Int, Int) -> Unit,
) {
    val density = LocalDensity.current
    // Radii and stroke widths are converted from dp once per composition and captured by the draw
    // lambda.
    val nodeRadius = with(density) { 3.dp.toPx() }
    val hubRadius = with(density) { 5.dp.toPx() }
    val selectStroke = with(density) { 2.5.dp.toPx() }
    // Remembered with no key, so one geo frame is built for the lifetime of this composable.
    val geoFrame = remember { SceneGeoFrame.topology(DefaultGeoBridge()) }
    // The size starts at IntSize.Zero, so the first frame has no scene bounds and the basemap is
    // NONE until onSizeChanged reports a real size.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    val transform = TopologyViewModel.effectiveTransform(state)
    // Inverts screen = scene × scale + offset at the canvas corners. For example, with offsetX
    // 100, scale 2 and width 500, left is (0 − 100) / 2 = −50 and right is (500 − 100) / 2 = 200.
    val sceneBounds =
        if (transform == null || canvasSize.width <= 0 || canvasSize.height <= 0) {
            null
        } else {
            BasemapTilePlanner.SceneRect(
                minX = (0.0 - transform.offsetX) / transform.scale,
                minZ = (0.0 - transform.offsetZ) / transform.scale,
                maxX = (canvasSize.width - transform.offsetX) / transform.scale,
                maxZ = (canvasSize.height - transform.offsetZ) / transform.scale,
            )
        }
    // Without a transform or a measured size there is nothing to align tiles to, so the basemap
    // source is forced to NONE.
    val effectiveBasemapSource =
        if (transform == null || sceneBounds == null) {
            BasemapSource.NONE
        } else {
            basemap
        }
    // When sceneBounds is null, a unit rect and a scale of 1 are passed so the call always gets
    // concrete arguments; the source is NONE in that case.
    val basemapState =
        rememberBasemapState(
            controller = basemapController,
            source = effectiveBasemapSource,
            frame = geoFrame,
            sceneRect = sceneBounds ?: BasemapTilePlanner.SceneRect(0.0, 0.0, 1.0, 1.0),
            pxPerMeter = transform?.scale ?: 1.0,
        )
    Canvas(
        modifier =
            Modifier.fillMaxSize()
                .onSizeChanged {
                    // Each size change updates the local size used for the scene bounds and
                    // reports the same pixels to the view model through onViewport.
                    canvasSize = IntSize(it.width, it.height)
                    onViewport(it.width, it.height)
                }
                .pointerInput(Unit) {
                    // Rotation is ignored. Pan is forwarded only when it is non-zero, and zoom
                    // only when it differs from 1, with the centroid passed as the zoom anchor in
                    // pixels.
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        if (pan != Offset.Zero) {
                            onPan(pan.x.toDouble(), pan.y.toDouble())
                        }
                        if (zoom != 1f) onZoom(zoom.toDouble(), centroid.x.toDouble(), centroid.y.toDouble())
                    }
                }
                .pointerInput(Unit) {
                    // Only the tap position and the pixel tolerance are sent; hit testing and
                    // choosing among overlapping items happen in selectAt.
                    detectTapGestures { tap ->
                        onSelect(tap.x.toDouble(), tap.y.toDouble(), tapTolerancePx.toDouble())
                    }
                },
    ) {
        // The transform is read again at draw time, and a null one returns before anything is
        // painted. Later draws cover earlier ones: basemap, circuits, rooms, unowned segments,
        // selections, nodes, hubs, then the node ring.
        val t = TopologyViewModel.effectiveTransform(state) ?: return@Canvas

        // Basemap raster under the scene.
        if (basemapState.hasTiles) {
            // drawBasemap gets a mapper from scene x/z to screen pixels that uses the same
            // transform as the scene, so tiles line up with the lines drawn above them.
            drawBasemap(basemapState, geoFrame) { sceneX, sceneZ ->
                Offset(
                    t.applyX(sceneX).toFloat(),
                    t.applyZ(sceneZ).toFloat(),
                )
            }
        }

        // The palette stores colors as values that are converted here; a circuit missing from it
        // is drawn in FALLBACK_COLOR.
        val palette = state.circuitPalette.mapValues { Color(it.value) }

        // Circuit polylines in their palette color.
        state.polylines.forEach { line ->
            if (line.points.size < 2) return@forEach
            val path = Path()
            line.points.forEachIndexed { index, point ->
                val x = t.applyX(point.x).toFloat()
                val z = t.applyZ(point.z).toFloat()
                // The first point starts the path and each following point adds a straight
                // segment; lines with fewer than two points were skipped above.
                if (index == 0) path.moveTo(x, z) else path.lineTo(x, z)
            }
            drawPath(
                path,
                color = palette[line.circuit] ?: FALLBACK_COLOR,
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        // Calibrated room segments: a lighter, wider line; the selected one in the selection color.
        state.roomPolylines.forEach { room ->
            if (room.points.size < 2) return@forEach
            // The room's base color is its circuit's palette entry. A null circuit or an unknown
            // circuit falls back to FALLBACK_COLOR.
            val base = room.circuit?.let(palette::get) ?: FALLBACK_COLOR
            val isSelected = state.roomSelection?.segmentId == room.segmentId
            val path = Path()
            room.points.forEachIndexed { index, point ->
                val x = t.applyX(point.x).toFloat()
                val z = t.applyZ(point.z).toFloat()
                if (index == 0) path.moveTo(x, z) else path.lineTo(x, z)
            }
            // Unselected rooms are blended 35 % toward white. A selected room widens by 0.6 ×
            // selectStroke; at density 2 that is 7 px + 3 px = 10 px.
            val roomColor = if (isSelected) SELECT_COLOR else lerp(base, Color.White, 0.35f)
            drawPath(
                path,
                color = roomColor,
                style =
                    Stroke(
                        width =
                            3.5.dp.toPx() +
                                if (isSelected) selectStroke * 0.6f else 0f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
            )
        }

        // Unowned segments: thin dashed line, outliers skipped.
        state.unownedSegments.forEach { segment ->
            if (segment.outlier || segment.points.size < 2) return@forEach
            // The dash intervals are in pixels: 12 px drawn, then 8 px gap. The width is 0.7 ×
            // selectStroke.
            drawPath(
                polylinePath(segment, t),
                color = UNOWNED_COLOR,
                style =
                    Stroke(
                        width = selectStroke * 0.7f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
                    ),
            )
        }
        // The selected unowned segment in the selection color.
        state.unownedSelection?.let { selected ->
            state.unownedSegments.firstOrNull { it.id == selected.id }?.let { segment ->
                if (!segment.outlier && segment.points.size >= 2) {
                    // The selected unowned segment is drawn again on top at full selectStroke with
                    // the same dash. It is looked up by id, and outliers are never highlighted.
                    drawPath(
                        polylinePath(segment, t),
                        color = SELECT_COLOR,
                        style =
                            Stroke(
                                width = selectStroke,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect =
                                    PathEffect
                                        .dashPathEffect(floatArrayOf(12f, 8f)),
                            ),
                    )
                }
            }
        }

        // The selected segment as a thick straight line between its endpoints.
        state.selection?.let { selection ->
            state.segments.firstOrNull { it.id == selection.segmentId }?.let { segment ->
                drawLine(
                    color = SELECT_COLOR,
                    start =
                        Offset(
                            t.applyX(segment.from.x).toFloat(),
                            t.applyZ(segment.from.z).toFloat(),
                        ),
                    end =
                        Offset(
                            t.applyX(segment.to.x).toFloat(),
                            t.applyZ(segment.to.z).toFloat(),
                        ),
                    strokeWidth = selectStroke * 2f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // Filled nodes; unassociated nodes as hollow rings.
        val unassociatedIds = state.unassociatedNodes.map { it.id }.toHashSet()
        // Ids in the unassociated set are skipped here because they are drawn as rings in the next
        // loop; nodes without a position are never drawn.
        state.nodes.forEach { node ->
            val p = node.position ?: return@forEach
            if (node.id !in unassociatedIds) {
                drawCircle(NODE_COLOR, nodeRadius, Offset(t.applyX(p.x).toFloat(), t.applyZ(p.z).toFloat()))
            }
        }
        state.unassociatedNodes.forEach { node ->
            val p = node.position ?: return@forEach
            drawCircle(
                UNASSOCIATED_COLOR,
                nodeRadius,
                Offset(t.applyX(p.x).toFloat(), t.applyZ(p.z).toFloat()),
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }

        // Amber hub dot with a white center.
        state.hubs.forEach { hub ->
            val center = Offset(t.applyX(hub.x).toFloat(), t.applyZ(hub.z).toFloat())
            // The white center is 40 % of the hub radius, so a 5 dp hub shows a 2 dp white core.
            drawCircle(HUB_COLOR, hubRadius, center)
            drawCircle(Color.White, hubRadius * 0.4f, center)
        }

        // Ring around the selected node.
        state.selectedNodeId?.let { selectedId ->
            state.nodes.firstOrNull { it.id == selectedId }?.position?.let { p ->
                drawCircle(
                    SELECT_COLOR,
                    nodeRadius * 3.5f,
                    Offset(t.applyX(p.x).toFloat(), t.applyZ(p.z).toFloat()),
                    style = Stroke(width = selectStroke),
                )
            }
        }
    }
}

/**
 * Builds the dashed path for an unowned segment. It does not check the point count, so both
 * callers check for at least two points first.
 */
private fun polylinePath(
    segment: UnownedSegment,
    t: FitTransform,
): Path =
    Path().apply {
        // Each point is mapped through the transform; the first one moves the pen and the rest add
        // straight segments.
        segment.points.forEachIndexed { index, point ->
            val x = t.applyX(point.x).toFloat()
            val z = t.applyZ(point.z).toFloat()
            if (index == 0) moveTo(x, z) else lineTo(x, z)
        }
    }
