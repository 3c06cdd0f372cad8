/*
 * Renders and edits a pipe segment's plan-view polyline, in millimetre coordinates, on a Compose
 * canvas. The composable turns the PlanViewTransform into a visible scene rectangle for the
 * basemap and caches the topology background lines. It hands all painting to drawModelingCanvas,
 * which draws its layers bottom-up so the edited objects stay on top. Touch handling runs in one
 * long-lived pointerInput coroutine that reads the latest transform, draft, mode and adding flag
 * through rememberUpdatedState and hit-tests vertices. It reports select, drag, pan, zoom and
 * insert through callbacks and changes no state itself. A walk-trail layer and text overlays for
 * north, scale and zero-length status sit above the canvas.
 */
package com.galvevan.feature.modeling

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.modeling.JunctionMaterializer
import com.galvevan.core.domain.modeling.JunctionRangePolicy
import com.galvevan.core.domain.modeling.ModelingDraft
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.map.BasemapController
import com.galvevan.core.map.BasemapFrameState
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.map.BasemapTilePlanner
import com.galvevan.core.map.SceneGeoFrame
import com.galvevan.core.map.drawBasemap
import com.galvevan.core.map.rememberBasemapState

import java.util.Locale

import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.flow.StateFlow

/**
 * 管段建模画布：平面坐标以毫米计。
 *
 * <h3>交互</h3>
 * - 一指拖动顶点移动；两指捏合缩放并平移。
 * - 添加模式下点击空白处插入顶点；非浏览模式下点中顶点即选中。
 *
 * <h3>显示</h3>
 * - 无底图瓦片时画网格，线间距随缩放档取"好看"米数（基于 [ModelingLogic.niceScaleLengthM]）。
 * - 右上角标 "N"，左下角显示比例尺长度（"5 m"等）。
 * - 零长度管段用标记符（圆环 + 十字）渲染，并附文字说明。
 * - 中间顶点为实心小方块，起/终点为圆点，视觉区分。
 */
@Composable
fun ModelingCanvas(
    draft: ModelingDraft,
    segmentName: String,
    junctions: List<SegmentJunction>,
    transform: PlanViewTransform?,
    topology: TopologyViewData? = null,
    origin: PlanPoint? = null,
    selectedHandle: Int?,
    mode: ModelingMode,
    adding: Boolean,
    /** 分支管段折线；非空时以醒目色画于主线之上。 */
    branch: ModelingDraft? = null,
    /** 当前吸附捕捉点（高亮圆环）。 */
    snap: PlanPoint? = null,
    walkTrail: StateFlow<List<PlanPoint>>,
    basemap: BasemapSource,
    basemapController: BasemapController,
    onViewport: (Int, Int) -> Unit,
    onPan: (Double, Double) -> Unit,
    onZoom: (Double, Double, Double) -> Unit,
    onSelectHandle: (Int) -> Unit,
    onDragHandle: (Int, Double, Double) -> Unit,
    onInsertAt: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The hit test compares distances in screen pixels, so the touch radius is converted from dp
    // to pixels here.
    val handleHitPx = with(density) { HANDLE_TOUCH_RADIUS_DP.dp.toPx() }
    // These wrappers are needed because the pointerInput block below is keyed on Unit and never
    // restarts; reading through them gives the gesture loop the current transform, draft, mode and
    // adding flag instead of the values from the first composition.
    val transformState by rememberUpdatedState(transform)
    val draftState by rememberUpdatedState(draft)
    val modeState by rememberUpdatedState(mode)
    val addingState by rememberUpdatedState(adding)

    // Uses the same BROWSE test as the gesture code: BROWSE yields the browse label and every
    // other mode yields the edit label.
    val contentDescription =
        ModelingLogic.canvasDescription(segmentName, draft.pointCount, if (mode == ModelingMode.BROWSE) "浏览" else "编辑")
    // Remembered without keys, so one frame object serves the canvas for its whole lifetime.
    val geoFrame = remember { SceneGeoFrame.planMm(DefaultGeoBridge()) }

    // Starts at zero, so sceneRect stays null until the first size callback arrives.
    var viewportPx by remember { mutableStateOf(IntSize.Zero) }
    // Maps the viewport edges back to plan millimetres; min/max put the corners in order whichever
    // way the transform's Y axis runs, e.g. planY(0)=5000 and planY(height)=2000 give minY 2000
    // and maxY 5000.
    val sceneRect = if (transform != null && viewportPx.width > 0 &&
        viewportPx.height > 0
    ) {
        val left = transform.planX(0.0)
        val right = transform.planX(viewportPx.width.toDouble())
        val bottom = transform.planY(viewportPx.height.toDouble())
        val top = transform.planY(0.0)
        BasemapTilePlanner.SceneRect(
            min(left, right),
            min(bottom, top),
            max(left, right),
            max(bottom, top),
        )
    } else {
        null
    }
    // Without a transform or a measured size there is no visible area, so the basemap is turned
    // off instead of being planned against the placeholder rect.
    val visualBasemap = if (sceneRect == null)
        BasemapSource.NONE else basemap
    // This unit rect only fills the non-null parameter; whenever it is used, the source is
    // BasemapSource.NONE.
    val visibleRect = sceneRect
        ?: BasemapTilePlanner.SceneRect(0.0, 0.0, 1.0, 1.0)
    // Pixels per metre: transform.scale is pixels per millimetre, so 0.02 px/mm gives 20 px/m;
    // with no transform it is 0.
    val planScale = (transform?.scale ?: 0.0) * 1_000.0
    val basemapFrame = rememberBasemapState(
        basemapController,
        visualBasemap,
        geoFrame,
        visibleRect,
        planScale,
    )

    // Keyed on topology, origin and segmentName, so the polylines are rebuilt only when one of
    // these changes, not on every drag frame.
    val topologyBackground = remember(topology, origin, segmentName) {
        val frame = topology
        val zero = origin
        if (frame == null || zero == null) {
            emptyList()
        } else {
            // Room polylines follow the background ones, so the draw loop paints them over the
            // background.
            topologyBackgroundPolylines(frame, zero, segmentName) +
                topologyRoomPolylines(frame, zero, segmentName)
        }
    }

    // clipToBounds stops grid lines and off-screen geometry from spilling outside the box.
    Box(
        modifier = modifier
            .background(CANVAS_BACKGROUND_COLOR)
            .clipToBounds()
            .semantics(mergeDescendants = false) {
                // Only the Box carries the description; every overlay Text below clears its own
                // semantics, so each is not read out separately.
                this.contentDescription = contentDescription
            },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged {
                    // Storing the size triggers recomposition with a real sceneRect; the same
                    // pixel size is also reported to the caller.
                    viewportPx = IntSize(it.width, it.height)
                    onViewport(it.width, it.height)
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture start even when another
                        // handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val start = down.position
                        // This snapshot serves only the hit test at touch-down; the later steps
                        // re-read transformState, so a zoom during the gesture is taken into
                        // account.
                        val currentTransform = transformState
                        var dragIndex: Int? = null
                        // In BROWSE mode no vertex can be hit, so a one-finger gesture neither
                        // selects nor drags.
                        if (modeState != ModelingMode.BROWSE &&
                            currentTransform != null
                        ) {
                            dragIndex = hitHandle(
                                draftState.geometry,
                                currentTransform,
                                start,
                                handleHitPx,
                            )
                            // Selection fires at touch-down, before any movement, so a plain tap
                            // on a vertex selects it.
                            dragIndex?.let { onSelectHandle(it) }
                        }
                        var moved = false
                        // Runs until every pointer is up; each pass handles one pointer event.
                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.filter { it.pressed }
                            if (pressed.isEmpty()) break
                            if (pressed.size >= 2) {
                                // 两指：捏合缩放，同时平移。
                                dragIndex = null
                                moved = true
                                // useCurrent = true takes the centroid from the current positions,
                                // so the zoom is anchored where the fingers are now; the callbacks
                                // receive screen pixels.
                                val centroid = event.calculateCentroid(useCurrent = true)
                                val zoom = event.calculateZoom()
                                // Skips frames with no scale change and frames where no centroid
                                // can be computed.
                                if (zoom != 1f && centroid.isSpecified) {
                                    onZoom(
                                        zoom.toDouble(),
                                        centroid.x.toDouble(),
                                        centroid.y.toDouble(),
                                    )
                                }
                                val pan = event.calculatePan()
                                if (pan != Offset.Zero) {
                                    onPan(
                                        pan.x.toDouble(),
                                        pan.y.toDouble(),
                                    )
                                }
                                // Consuming every change stops other handlers from reacting to the
                                // pinch.
                                event.changes.forEach { it.consume() }
                                continue
                            }
                            val change = pressed.first()
                            // Once the finger passes touch slop, moved stays true for the rest of
                            // the gesture, even if the finger returns to its start point.
                            if ((change.position - start).getDistance() > viewConfiguration.touchSlop) {
                                moved = true
                            }
                            val index = dragIndex
                            val view = transformState
                            // Drag updates begin only after slop is passed, so a small wobble
                            // during a tap does not move the vertex; each update sends the
                            // absolute plan position under the finger, not a delta.
                            if (index != null && view != null && moved) {
                                onDragHandle(
                                    index,
                                    view.planX(change.position.x.toDouble()),
                                    view.planY(change.position.y.toDouble()),
                                )
                                change.consume()
                            }
                        }
                        // 未点中顶点的轻点：添加模式下在该处插入顶点。
                        if (!moved && dragIndex == null && addingState) {
                            // Converts the touch-down position using the transform current at
                            // release.
                            val view = transformState
                            if (view != null) {
                                onInsertAt(
                                    view.planX(start.x.toDouble()),
                                    view.planY(start.y.toDouble()),
                                )
                            }
                        }
                    }
                },
        ) {
            // Drawing reads the composable's parameters directly, so it redraws on recomposition;
            // only the gesture loop goes through the updated-state wrappers.
            drawModelingCanvas(
                transform = transform,
                density = density,
                basemap = basemapFrame,
                geoFrame = geoFrame,
                topologyBackground = topologyBackground,
                draft = draft,
                branch = branch,
                snap = snap,
                junctions = junctions,
                selectedHandle = selectedHandle,
            )
        }

        // Placed after the Canvas in the Box, so the trail draws above every canvas layer.
        WalkTrailLayer(
            transform = transform,
            walkTrail = walkTrail,
            modifier = Modifier.fillMaxSize(),
        )

        // 右上角 N + 左下比例尺米数。
        Text(
            text = "N",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .clearAndSetSemantics { },
            color = NORTH_INDICATOR_COLOR,
            style = MaterialTheme.typography.labelLarge,
        )
        // Equals the pixels-per-metre value the canvas uses for its bar, so the label and the
        // drawn bar agree; the label appears only when the returned length is positive.
        val scaleMeters = ModelingLogic.niceScaleLengthM(planScale)
        if (scaleMeters > 0.0) {
            Text(
                text = scaleLabel(scaleMeters),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 20.dp)
                    .clearAndSetSemantics { },
                color = SCALE_BAR_COLOR,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // 零长度管段显式标识，区别于普通短线段。
        if (ModelingLogic.isZeroLength(draft.geometry)) {
            // Shown whenever isZeroLength holds for the draft geometry, together with the
            // ring-and-cross marker drawn on the canvas.
            Text(
                text = "零长管段（长度 0）：以标记表示段位置，待按台账上下游重建后显示实际走向",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .background(
                        MaterialTheme.colorScheme.surface,
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clearAndSetSemantics { },
                color = ZERO_LENGTH_COLOR,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Paints in a fixed bottom-up order: basemap or grid, topology lines, dashed original, draft,
 * branch, snap ring, junction squares, vertex handles, scale bar. Each later layer covers the
 * earlier ones, so moving a block changes what stays visible.
 */
private fun DrawScope.drawModelingCanvas(
    transform: PlanViewTransform?,
    density: Density,
    basemap: BasemapFrameState,
    geoFrame: SceneGeoFrame,
    topologyBackground: List<TopologyBackgroundPolyline>,
    draft: ModelingDraft,
    branch: ModelingDraft?,
    snap: PlanPoint?,
    junctions: List<SegmentJunction>,
    selectedHandle: Int?,
) {
    // 比例未知就别硬画：避免误以为位置。
    val view = transform ?: return
    // All sizes are converted from dp to pixels once per draw pass.
    val lineStrokePx = with(density) { LINE_WIDTH_DP.dp.toPx() }
    val handleRadiusPx = with(density) { HANDLE_RADIUS_DP.dp.toPx() }
    val vertexHalfPx = with(density) { VERTEX_HALF_DP.dp.toPx() }
    val junctionHalfPx = with(density) { JUNCTION_HALF_DP.dp.toPx() }
    // Despite its name this holds pixels per metre: pixels per millimetre times 1000.
    val scaleMeters = view.scale * 1_000.0

    // Tiles replace the grid entirely; the grid is drawn only when the basemap frame has no tiles.
    if (basemap.hasTiles) {
        drawBasemap(basemap, geoFrame) { x, y ->
            Offset(view.screenX(x), view.screenY(y))
        }
    } else {
        // 网格：间距取"好看"米数，跟随缩放档（view.scale 为像素/毫米，乘 1000 得像素/米）。
        val gridMeters = ModelingLogic.niceScaleLengthM(scaleMeters, 64.0)
        // Rejects zero, infinite and NaN spacing; a zero step would never advance the loops below.
        if (gridMeters > 0 && !gridMeters.isInfinite() && !gridMeters.isNaN()) {
            val gridMm = gridMeters * 1_000.0
            val gridStroke = with(density) { GRID_STROKE_DP.dp.toPx() }
            val leftMm = view.planX(0.0)
            val rightMm = view.planX(size.width.toDouble())
            val bottomMm = view.planY(size.height.toDouble())
            val topMm = view.planY(0.0)
            // Snaps the first line to the multiple of the spacing at or left of the viewport edge:
            // leftMm 2300 with gridMm 1000 starts at 2000, so lines stay on fixed plan coordinates
            // and don't slide while panning.
            var x = floor(leftMm / gridMm) * gridMm
            while (x <= rightMm) {
                drawLine(
                    color = GRID_COLOR,
                    start = Offset(view.screenX(x), 0f),
                    end = Offset(view.screenX(x), size.height),
                    strokeWidth = gridStroke,
                )
                x += gridMm
            }
            // Vertical walk from bottomMm up to topMm, snapped the same way as the columns.
            var y = floor(bottomMm / gridMm) * gridMm
            while (y <= topMm) {
                drawLine(
                    color = GRID_COLOR,
                    start = Offset(0f, view.screenY(y)),
                    end = Offset(size.width, view.screenY(y)),
                    strokeWidth = gridStroke,
                )
                y += gridMm
            }
        }
    }

    // 已建管线底图：先于当前段原始/草稿绘制，避免遮挡编辑对象。
    for (topologyLine in topologyBackground) {
        // Lines with fewer than two points are skipped here, before colour and width are worked
        // out.
        if (topologyLine.points.size < 2) continue
        // When both flags are set, selected wins over room.
        val color = when {
            topologyLine.selected -> TOPOLOGY_SELECTED_COLOR
            topologyLine.room -> TOPOLOGY_ROOM_COLOR
            else -> TOPOLOGY_BACKGROUND_COLOR
        }
        // Widths scale the main stroke: 3 dp at density 2 is 6 px, giving 7.2, 5.4 and 3.6 px.
        val width = lineStrokePx * when {
            topologyLine.selected -> 1.2f
            topologyLine.room -> 0.9f
            else -> 0.6f
        }
        drawPolyline(
            transform = view,
            points = topologyLine.points,
            color = color,
            strokeWidth = width,
            dashed = false,
        )
    }
    // 原始折线（虚线参考）。
    drawPolyline(
        transform = view,
        points = draft.original,
        color = ORIGINAL_COLOR,
        strokeWidth = lineStrokePx,
        dashed = true,
    )

    // 草稿线：零长度画标记；普通走实线。
    val isZero = ModelingLogic.isZeroLength(draft.geometry)
    // Zero-length geometry has no visible extent, so a single marker at the first point stands in
    // for the line.
    if (isZero) {
        val pt = draft.geometry.firstOrNull()
        if (pt != null) drawZeroLengthMarker(view, pt, DRAFT_COLOR, lineStrokePx)
    } else {
        // Drawn 1.4 times wider than the dashed original, so it covers the reference wherever the
        // two coincide.
        drawPolyline(view, draft.geometry, DRAFT_COLOR, lineStrokePx * 1.4f, dashed = false)
    }

    // 分支管段折线：醒目色画于主线之上，端点实心圆、中间点小方块。
    if (branch != null && branch.geometry.size >= 2) {
        drawPolyline(view, branch.geometry, BRANCH_COLOR, lineStrokePx * 1.4f, dashed = false)
        branch.geometry.forEachIndexed { i, pt ->
            val sx = view.screenX(pt.xMm)
            val sy = view.screenY(pt.yMm)
            // The last index comes from branch.pointCount, which must match branch.geometry's size
            // for the far end to get a circle.
            if (i == 0 || i == branch.pointCount - 1) {
                drawCircle(BRANCH_COLOR, radius = handleRadiusPx * 0.8f, center = Offset(sx, sy))
            } else {
                drawSquare(sx, sy, vertexHalfPx * 0.8f, BRANCH_COLOR)
            }
        }
    }
    // Ring at 1.6 times the handle radius and only stroked, so the vertex under it stays visible.
    if (snap != null) {
        drawCircle(
            color = SNAP_COLOR,
            radius = handleRadiusPx * 1.6f,
            center = Offset(view.screenX(snap.xMm), view.screenY(snap.yMm)),
            style = Stroke(width = lineStrokePx),
        )
    }

    // 工作线上的分支点标记（与顶点 handle 视觉区分）：实心小方块。
    val mat = JunctionMaterializer.materialize(
        draft.geometry,
        junctions,
        JunctionRangePolicy.CLAMP,
    )
    // With CLAMP policy the junctions are placed on the draft geometry; any non-Ok outcome
    // silently draws no junction squares.
    if (mat is Outcome.Ok) {
        // Junction squares use JUNCTION_HALF_DP, a little larger than the vertex squares, so a
        // junction on a vertex still shows its edge.
        for (j in mat.value.junctions) {
            drawSquare(
                view.screenX(j.point.xMm),
                view.screenY(j.point.yMm),
                half = junctionHalfPx,
                color = JUNCTION_COLOR,
            )
        }
    }

    // 顶点 handle：起/终实心强调；中间实心小方块；选中高亮。
    draft.geometry.forEachIndexed { index, point ->
        val sx = view.screenX(point.xMm)
        val sy = view.screenY(point.yMm)
        // In a one-point draft index 0 is both first and last, so that point draws as an endpoint.
        val isEndpoint = index == 0 || index == draft.pointCount - 1
        if (isEndpoint) {
            drawCircle(END_POINT_COLOR, radius = handleRadiusPx, center = Offset(sx, sy))
            // The white inner dot at 0.4 times the radius marks both endpoints the same way.
            drawCircle(Color.White, radius = handleRadiusPx * 0.4f, center = Offset(sx, sy))
        } else {
            drawSquare(sx, sy, half = vertexHalfPx, color = VERTEX_COLOR)
        }
        // The ring at 2.2 times the handle radius sits outside the handle, so the selection does
        // not hide the vertex.
        if (selectedHandle == index) {
            drawCircle(
                color = SELECT_COLOR,
                radius = handleRadiusPx * 2.2f,
                center = Offset(sx, sy),
                style = Stroke(width = lineStrokePx),
            )
        }
    }

    // 比例尺条：左下，长度按 view.scale 取"好看"米数，标签由外部 Text 显示。
    val barMeters = ModelingLogic.niceScaleLengthM(view.scale * 1_000.0)
    if (barMeters > 0) {
        val barPx = (barMeters * view.scale * 1_000.0).toFloat()
        val margin = with(density) { SCALE_BAR_MARGIN_DP.dp.toPx() }
        // The bar starts margin pixels in from the left and margin pixels up from the bottom, next
        // to the overlay label.
        val y = size.height - margin
        drawLine(
            color = SCALE_BAR_COLOR,
            start = Offset(margin, y),
            end = Offset(margin + barPx, y),
            strokeWidth = lineStrokePx,
        )
    }
}

/**
 * 巡线轨迹层：单独收集 [walkTrail]，轨迹为空时不绘制；
 * 各采样点画小圆点并以折线相连。
 */
@Composable
private fun WalkTrailLayer(
    transform: PlanViewTransform?,
    walkTrail: StateFlow<List<PlanPoint>>,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow here means trail updates recompose only this layer, not the main canvas.
    val trail by walkTrail.collectAsStateWithLifecycle()
    if (trail.isEmpty()) return // 无轨迹 → 不占 Canvas
    val density = LocalDensity.current
    androidx.compose.foundation.Canvas(modifier = modifier) {
        // With no transform the trail cannot be placed, so nothing is drawn.
        val view = transform ?: return@Canvas
        val strokePx = with(density) { WALK_LINE_WIDTH_DP.dp.toPx() }
        val dotPx = with(density) { WALK_DOT_RADIUS_DP.dp.toPx() }
        // A single sample draws only its dot.
        if (trail.size >= 2) {
            val path = androidx.compose.ui.graphics.Path()
            trail.forEachIndexed { i, pt ->
                val sx = view.screenX(pt.xMm)
                val sy = view.screenY(pt.yMm)
                if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
            }
            drawPath(
                path = path,
                color = WALK_COLOR,
                style = Stroke(
                    width = strokePx,
                    cap = androidx.compose.ui.graphics.StrokeCap.Round,
                    join = androidx.compose.ui.graphics.StrokeJoin.Round,
                ),
            )
        }
        // Dots are drawn after the path, so they sit on top of the joining lines.
        for (pt in trail) {
            drawCircle(
                color = WALK_COLOR,
                radius = dotPx,
                center = Offset(view.screenX(pt.xMm), view.screenY(pt.yMm)),
            )
        }
    }
}


// ---- 纯工具 ----

internal fun hitHandle(geometry: List<PlanPoint>, transform: PlanViewTransform, position: Offset, radiusPx: Float): Int? {
    // Starting the best distance at the radius means only vertices inside the touch radius can
    // win.
    var best: Int? = null
    var bestDistance = radiusPx.toDouble()
    geometry.forEachIndexed { index, point ->
        val d = hypot(
            (transform.screenX(point.xMm) - position.x).toDouble(),
            (transform.screenY(point.yMm) - position.y).toDouble(),
        )
        // The nearest vertex wins, and <= lets a later index take a tie. With a 48 px radius and
        // vertices at 30 px and 20 px, the 20 px one is picked; two coincident vertices resolve to
        // the higher index.
        if (d <= bestDistance) {
            best = index
            bestDistance = d
        }
    }
    return best
}

private fun DrawScope.drawPolyline(
    transform: PlanViewTransform,
    points: List<PlanPoint>,
    color: Color,
    strokeWidth: Float,
    dashed: Boolean,
) {
    // A path needs two points; shorter lists draw nothing.
    if (points.size < 2) return
    val path = Path()
    points.forEachIndexed { index, point ->
        val sx = transform.screenX(point.xMm)
        val sy = transform.screenY(point.yMm)
        if (index == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
    }
    // The dash pattern is 14 px on and 12 px off in screen pixels, so it does not change with
    // zoom.
    drawPath(
        path = path,
        color = color,
        style = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
            pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(14f, 12f)) else null,
        ),
    )
}

/**
 * 零长度标记符：圆环 + 十字，标出段位置。
 */
private fun DrawScope.drawZeroLengthMarker(
    transform: PlanViewTransform,
    point: PlanPoint,
    color: Color,
    strokeWidth: Float,
) {
    val sx = transform.screenX(point.xMm)
    val sy = transform.screenY(point.yMm)
    // Marker size follows the stroke width: a 6 px stroke gives a 21 px ring radius, and the cross
    // arms span the ring's diameter.
    val size = strokeWidth * 3.5f
    drawCircle(color, radius = size, center = Offset(sx, sy), style = Stroke(width = strokeWidth))
    drawLine(color, Offset(sx - size, sy), Offset(sx + size, sy), strokeWidth = strokeWidth)
    drawLine(color, Offset(sx, sy - size), Offset(sx, sy + size), strokeWidth = strokeWidth)
}

/** 实心小方块顶点（区别于圆形端点）。 */
private fun DrawScope.drawSquare(cx: Float, cy: Float, half: Float, color: Color) {
    // Offsetting by half on both axes centres the square on the point.
    drawRect(color = color, topLeft = Offset(cx - half, cy - half), size = Size(half * 2f, half * 2f))
}

/** 比例尺标签：米数不小于 1000 时用 km。 */
private fun scaleLabel(meters: Double): String =
    if (meters >= 1000.0) String.format(Locale.US, "%.0f km", meters / 1000.0)
    else String.format(Locale.US, "%.0f m", meters)

private val CANVAS_BACKGROUND_COLOR = Color(0xFFF5F7FA)
private val GRID_COLOR = Color(0xFFC3D2DD)
/**
 * Every *_DP value is in dp and is converted to pixels with the current density at draw or gesture
 * time.
 */
private val GRID_STROKE_DP = 1f
private val LINE_WIDTH_DP = 3f
private val HANDLE_RADIUS_DP = 8f
/**
 * The touch radius is three times the drawn handle radius, so the hit target is larger than the
 * visible dot.
 */
private val HANDLE_TOUCH_RADIUS_DP = 24f
private val VERTEX_HALF_DP = 5f
private val JUNCTION_HALF_DP = 6f
private val ORIGINAL_COLOR = Color(0xFF94A3B8)
private val TOPOLOGY_BACKGROUND_COLOR = Color(0xFF64748B)
private val TOPOLOGY_ROOM_COLOR = Color(0xFF0E7490)
private val TOPOLOGY_SELECTED_COLOR = Color(0xFFB45309)
private val DRAFT_COLOR = Color(0xFF1D4ED8)
private val VERTEX_COLOR = Color(0xFFD97706)
private val END_POINT_COLOR = Color(0xFF1D4ED8)
private val JUNCTION_COLOR = Color(0xFF1E40AF)
private val BRANCH_COLOR = Color(0xFF0E7490)
private val WALK_COLOR = Color(0xFF059669)
/**
 * The walk trail's stroke and dot sizes are kept apart from the draft line widths so the trail
 * stays thinner than the draft.
 */
private val WALK_LINE_WIDTH_DP = 2.5f
private val WALK_DOT_RADIUS_DP = 2.5f
private val SNAP_COLOR = Color(0xFFDB2777)
private val SELECT_COLOR = Color(0xFFD97706)
private val SCALE_BAR_MARGIN_DP = 16f
private val SCALE_BAR_COLOR = Color(0xFF5B6A7D)
private val NORTH_INDICATOR_COLOR = Color(0xFFD97706)
private val ZERO_LENGTH_COLOR = Color(0xFFD97706)
