/*
 * Draws a drill screen from one snapshot of the view model's `ui` flow: a signal status strip, a
 * canvas map, an optional message banner, and then either a line list or a control panel,
 * depending on the phase. The map fits every line point, track point and the virtual position into
 * the canvas with `fitTransform`, then draws a 50-unit grid, the lines, the track, the position
 * and a watermark. Taps on the map and picks from the list both call `selectLine` with a line key.
 * The optional `guideTarget` lambda turns a string key into a modifier that tags the status strip,
 * map and start button. `distanceToPolyline` gives the shortest distance from a point to a
 * polyline by clamped projection onto each segment.
 */
package com.galvevan.feature.pipeline.drill

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.drill.Vec2
import com.galvevan.core.domain.drill.formatDrillDistance
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrillScreen(
    viewModel: DrillViewModel,
    onBack: () -> Unit,
    guideTarget: ((String) -> Modifier)? = null
) {
    // Recomposes whenever the view model's `ui` flow emits, and every child reads this same
    // snapshot, so the status, map and panel always agree.
    val ui by viewModel.ui.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DrillScreenTitle(ui) },
                navigationIcon = { DrillScreenBack(onBack) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // When `guideTarget` is null, `Modifier` is added, which is a no-op, so the layout is
            // the same with or without guide tagging.
            StatusBar(ui, Modifier.then(guideTarget?.invoke("drill_status") ?: Modifier))

            when {
                // While loading, a fixed 240 dp spinner stands in for the map, the message and the
                // panel together.
                ui.loading -> Box(
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                else -> {
                    val mapShape = RoundedCornerShape(12.dp)
                    // `weight(1f)` gives the map whatever column height the status strip, message
                    // and panel leave over, but never less than 260 dp.
                    DrillMap(
                        ui = ui,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .heightIn(min = 260.dp)
                            .border(1.dp, Color(0xFFD5DCE5), mapShape)
                            .background(Color(0xFFF7F9FC), mapShape)
                            .then(guideTarget?.invoke("drill_map") ?: Modifier),
                        onPickLine = viewModel::selectLine
                    )
                    // The banner appears only while `message` is non-null, and
                    // `DrillScreenMessage` receives the whole view model.
                    ui.message?.let { message ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0xFFFFF3E0)
                        ) {
                            DrillScreenMessage(message, viewModel)
                        }
                    }
                    // `SELECT` shows the list picker, and every other phase shows `DrillPanel`.
                    when (ui.phase) {
                        DrillViewModel.Phase.SELECT -> {
                            LinePicker(ui = ui, onPick = viewModel::selectLine)
                        }
                        else -> {
                            DrillPanel(
                                state = ui,
                                guideTarget = guideTarget,
                                onStart = viewModel::startDrill,
                                onPause = viewModel::pause,
                                onResume = viewModel::resume,
                                onReset = viewModel::resetOrigin,
                                onEnd = viewModel::endDrill,
                                onReselect = viewModel::backToSelect
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 状态带：信号徽标 + 卫星/HDOP，并标注“演练模式”。
 */
@Composable
private fun StatusBar(ui: DrillViewModel.UiState, modifier: Modifier = Modifier) {
    val quality = ui.quality
    // This `when` covers every `PositionQuality` constant, so adding a constant stops compilation
    // until it is given a color.
    val color = when (quality) {
        PositionQuality.FIXED -> Color(0xFF2E7D32)
        PositionQuality.FLOAT -> Color(0xFFF9A825)
        PositionQuality.SINGLE -> Color(0xFFEF6C00)
        PositionQuality.INVALID -> Color(0xFFC62828)
    }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(shape = RoundedCornerShape(6.dp), color = color) {
            Text(
                text = ui.signalText,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 12.sp
            )
        }
        // A null satellite count or HDOP shows as a dash, and HDOP is rounded to one decimal, so
        // 1.24 is shown as "1.2".
        Text(
            text = "卫星 ${ui.satellites ?: "—"} · HDOP ${ui.hdop?.let { "%.1f".format(it) } ?: "—"} · 演练模式（不写实测）",
            color = Color(0xFF546E7A),
            fontSize = 11.sp
        )
    }
}

/** 未选线路：列出线路让用户选。 */
@Composable
private fun LinePicker(ui: DrillViewModel.UiState, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("选择要演练的线路", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(
            "在地图上点选一条线路，或从下方列表选择。线路会平移到你当前的位置，走向与图纸一致。",
            color = Color(0xFF78909C),
            fontSize = 11.sp
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 2.dp
        ) {
            LazyColumn(
                modifier = Modifier.heightIn(max = 210.dp),
                contentPadding = PaddingValues(4.dp)
            ) {
                // `line.key` is the item identity; LazyColumn requires keys to be unique, so two
                // lines with the same key would fail at layout.
                items(ui.lines, key = { it.key }) { line ->
                    LinePickerItem(line, onPick)
                }
            }
        }
    }
}

/** 选中线路后的演练面板：进度、指标、提示与操作按钮。 */
@Composable
private fun DrillPanel(
    state: DrillViewModel.UiState,
    guideTarget: ((String) -> Modifier)?,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onReset: () -> Unit,
    onEnd: () -> Unit,
    onReselect: () -> Unit
) {
    // With no selected line the panel draws nothing at all, even in a non-`SELECT` phase.
    val line = state.selected ?: return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 3.dp
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(line.displayName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    // With an empty `segmentNames` both ends show a dash, and with a single name
                    // that name is shown as both start and end.
                    Text(
                        "起点 ${line.segmentNames.firstOrNull() ?: "—"} → " +
                            "终点 ${line.segmentNames.lastOrNull() ?: "—"}",
                        color = Color(0xFF78909C),
                        fontSize = 11.sp
                    )
                }
                val phaseText = when (state.phase) {
                    DrillViewModel.Phase.READY -> "待开始"
                    DrillViewModel.Phase.RUNNING -> "演练中"
                    DrillViewModel.Phase.PAUSED -> "已暂停"
                    DrillViewModel.Phase.FINISHED -> "已完成"
                    // This branch is never shown here, because the caller routes `SELECT` to the
                    // picker, but `when` must stay exhaustive.
                    DrillViewModel.Phase.SELECT -> ""
                }
                Text(
                    phaseText,
                    color = if (state.phase == DrillViewModel.Phase.FINISHED) Color(0xFF2E7D32) else Color(0xFF1565C0),
                    fontSize = 12.sp
                )
            }

            // 沿线进度条。
            val fraction = if (line.totalM <= 0) 0f else (state.progressM / line.totalM).toFloat().coerceIn(0f, 1f)
            // `fraction` is `progressM / totalM`, clamped to [0, 1], and a total of zero or less
            // gives 0 instead of dividing by it; 150 m of 600 m gives 0.25, and overshooting the
            // total stays at 1.
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().height(6.dp)
            )

            // 指标行：已行进 / 剩余 / 横向偏离 / 跳变忽略。
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Metric("已行进", formatDrillDistance(state.progressM))
                Metric("剩余", formatDrillDistance(state.remainingM))
                // The value stays signed here, unlike the hint below, which shows its absolute
                // value.
                Metric("横向偏离", "%.1f m".format(state.lateralM))
                Metric("跳变忽略", "${state.jumpedCount}")
            }

            // 偏离提示（>3 m 警示）。
            val hint = when {
                // `FINISHED` is checked first, so the completion message wins over any deviation
                // warning.
                state.phase == DrillViewModel.Phase.FINISHED ->
                    "本条线路演练完成。可重新选线，或点“重新定位起点”再走一遍。"
                // The warning needs `abs(lateralM)` strictly above 3.0, so exactly 3.0 still shows
                // the normal hint; the sign picks the side, and -4.2 gives "4.2 m" with 左.
                abs(state.lateralM) > 3.0 ->
                    "已偏离线路 ${"%.1f".format(abs(state.lateralM))} m，请向${if (state.lateralM > 0) "右" else "左"}侧回到线路。"
                else -> "沿线路方向行走即可推进；走向与图纸一致，不改动台账坐标。"
            }
            Text(hint, color = Color(0xFF546E7A), fontSize = 11.sp)

            // 操作按钮。
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only `READY`, `RUNNING` and `PAUSED` get a primary button, so a finished drill
                // offers just reselect.
                when (state.phase) {
                    DrillViewModel.Phase.READY -> Button(
                        onClick = onStart,
                        modifier = Modifier.then(guideTarget?.invoke("drill_start") ?: Modifier)
                    ) { StartLabel() }
                    DrillViewModel.Phase.RUNNING -> Button(onClick = onPause) { PauseLabel() }
                    DrillViewModel.Phase.PAUSED -> Button(onClick = onResume) { ResumeLabel() }
                    else -> Unit
                }
                // Reset and end are offered only while a drill is running or paused.
                if (state.phase == DrillViewModel.Phase.RUNNING || state.phase == DrillViewModel.Phase.PAUSED) {
                    OutlinedButton(onClick = onReset) { ResetLabel() }
                    OutlinedButton(onClick = onEnd) { EndLabel() }
                }
                // Reselect is always shown, whatever the phase.
                TextButton(onClick = onReselect) { ReselectLabel() }
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: String) {
    Column {
        Text(label, color = Color(0xFF90A4AE), fontSize = 10.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * 地图：把线路、轨迹与虚拟位置适配到画布；轻触可选线路，选中线加粗。
 */
@Composable
private fun DrillMap(
    ui: DrillViewModel.UiState,
    modifier: Modifier = Modifier,
    onPickLine: (String) -> Unit
) {
    val density = LocalDensity.current
    // The 44 dp tap tolerance is turned into pixels here, because `detectDrillTaps` works in
    // screen pixels.
    val hitPx = with(density) { 44.dp.toPx() }
    // `lastTap` survives recomposition; it is handed to `detectDrillTaps` and updated through the
    // trailing callback.
    var lastTap by remember { mutableStateOf<Offset?>(null) }
    // `BoxWithConstraints` supplies the real pixel size, so the fit uses the canvas's actual
    // bounds.
    BoxWithConstraints(modifier) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // All drawable points are merged so that one transform frames them all; the list is
        // rebuilt only when the `lines`, `track` or `virtualPoint` key changes.
        val points = remember(ui.lines, ui.track, ui.virtualPoint) {
            ui.lines.flatMap { it.points } + ui.track + listOfNotNull(ui.virtualPoint)
        }
        // The transform is recomputed only when the point list or the canvas size changes.
        val transform = remember(points, widthPx, heightPx) {
            fitTransform(
                points,
                width = widthPx,
                height = heightPx
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(ui.lines, transform) {
                    // Keying `pointerInput` on `lines` and `transform` restarts tap detection
                    // whenever either changes, so hit tests never use a stale mapping.
                    detectDrillTaps(transform, ui, onPickLine, hitPx, lastTap) { lastTap = it }
                }
        ) {
            // 方格（按局部坐标 50 m 间距）。
            var gx = floor(transform.minX / 50.0) * 50.0
            // The first vertical line sits on the largest multiple of 50 not above `minX`, so minX
            // = -73 gives floor(-1.46) × 50 = -100, then -50, 0 and on up to `maxX`; only the
            // screen x of `toScreen` is used.
            while (gx <= transform.maxX) {
                val top = transform.toScreen(Vec2(gx, 0.0))
                drawLine(Color(0xFFE8EDF3), Offset(top.x, 0f), Offset(top.x, size.height), 1f)
                gx += 50.0
            }
            var gy = floor(transform.minY / 50.0) * 50.0
            // The horizontal grid lines follow the same stepping on the y bounds, and only the
            // screen y is used.
            while (gy <= transform.maxY) {
                val left = transform.toScreen(Vec2(0.0, gy))
                drawLine(Color(0xFFE8EDF3), Offset(0f, left.y), Offset(size.width, left.y), 1f)
                gy += 50.0
            }

            // 候选线路：选中线加粗并标出各点。
            ui.lines.forEach { line ->
                val selected = line.key == ui.selectedKey
                // Each line becomes one path: `moveTo` at its first point, then `lineTo` through
                // the rest.
                val path = Path()
                line.points.forEachIndexed { index, p ->
                    val dpt = transform.toScreen(p)
                    if (index == 0) path.moveTo(dpt.x, dpt.y) else path.lineTo(dpt.x, dpt.y)
                }
                val color = if (selected) Color(0xFF1565C0) else Color(0xFFB0BEC5)
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(width = if (selected) 5f else 2f)
                )
                // Vertex dots are drawn only on the selected line, which keeps the unselected
                // candidates plain.
                if (selected) {
                    line.points.forEach { p ->
                        drawCircle(color = Color(0xFF1565C0), radius = 4f, center = transform.toScreen(p))
                    }
                }
            }

            // 行进轨迹（橙线），起点绿、终点红。
            if (ui.track.size >= 2) {
                // The orange path is drawn only with at least two points, since a single point has
                // no segment.
                val path = Path()
                ui.track.forEachIndexed { index, p ->
                    val dpt = transform.toScreen(p)
                    if (index == 0) path.moveTo(dpt.x, dpt.y) else path.lineTo(dpt.x, dpt.y)
                }
                drawPath(path, Color(0xFFFF8F00), style = Stroke(4f))
            }
            // The green start dot appears even for a one-point track.
            ui.track.firstOrNull()?.let { drawCircle(Color(0xFF2E7D32), 7f, transform.toScreen(it)) }
            // The red end dot needs more than one point, so it never covers the green start dot.
            ui.track.lastOrNull()?.takeIf { ui.track.size > 1 }?.let {
                drawCircle(Color(0xFFC62828), 7f, transform.toScreen(it))
            }

            // 当前虚拟位置。
            ui.virtualPoint?.let { p ->
                drawCircle(Color(0xFF1565C0), 9f, transform.toScreen(p))
                // A white dot on top of the blue one gives the position marker its ring look.
                drawCircle(Color.White, 4f, transform.toScreen(p))
            }

            // 演练模式水印。
            drawContext.canvas.nativeCanvas.apply {
                // The watermark uses alpha 70 of 255, so the map stays readable through it.
                val paint = Paint().apply {
                    isAntiAlias = true
                    textSize = 28f
                    color = android.graphics.Color.argb(70, 0xC6, 0x28, 0x28)
                }
                // The watermark is drawn at a fixed pixel position and is not passed through the
                // transform, so it stays still while the map content moves.
                drawText("模 拟 演 练", 18f, 30f, paint)
            }
        }
    }
}

/** 全局适配：把所有点（含虚拟/轨迹）按比例铺满画布并居中保留边距。 */
private fun fitTransform(points: List<Vec2>, width: Float, height: Float): MapTransform {
    // With no points or a zero-size canvas, the transform falls back to scale 1, zero offsets and
    // zero bounds.
    if (points.isEmpty() || width <= 0f || height <= 0f) {
        return MapTransform(1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    }
    val minX = points.minOf { it.x }; val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }; val maxY = points.maxOf { it.y }
    // Each extent is at least 1 unit, so a single point or an axis-aligned line never divides by
    // zero.
    val dataW = (maxX - minX).coerceAtLeast(1.0)
    val dataH = (maxY - minY).coerceAtLeast(1.0)
    val padding = 0.88
    // Taking the smaller scale fits both axes into 88% of the canvas; the limiting axis keeps a 6%
    // margin on each side.
    val scale = minOf(width * padding / dataW, height * padding / dataH)
    val offsetX = (width - dataW * scale) / 2.0 - minX * scale
    // On a 1000×800 canvas with x from 0 to 200 and y from 0 to 100: scale = min(4.4, 7.04) = 4.4,
    // offsetX = 60, and offsetY = (800 + 440) / 2 = 620, which is the lower edge of a 440 px tall
    // box centered vertically.
    val offsetY = (height + dataH * scale) / 2.0 + minY * scale
    return MapTransform(scale, offsetX, offsetY, minX, maxX, minY, maxY)
}

/**
 * 点到多段线的最短距离：逐段投影，取最小值。
 */
internal fun distanceToPolyline(points: List<Vec2>, p: Vec2): Double {
    // An empty polyline returns `Double.MAX_VALUE`, so any caller taking a minimum ranks it
    // farthest.
    if (points.isEmpty()) return Double.MAX_VALUE
    if (points.size == 1) return hypot(p.x - points[0].x, p.y - points[0].y)
    var best = Double.MAX_VALUE
    for (i in 0 until points.size - 1) {
        val a = points[i]; val b = points[i + 1]
        val dx = b.x - a.x; val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // A segment of near-zero length uses t = 0, which measures to its start point and avoids
        // dividing by `len2`.
        val t = if (len2 <= 1e-9) 0.0
        else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
        val proj = Vec2(a.x + t * dx, a.y + t * dy)
        best = minOf(best, hypot(p.x - proj.x, p.y - proj.y))
    }
    return best
}
