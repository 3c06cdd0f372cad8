/*
 * Drawing for the depth-profile dialog and the shared-trench panel: drawDepthProfile draws the
 * line's depth spans along its chainage, drawCrossSection the pipes of a section by lateral offset
 * and depth (zoomed about their centre, demo arrangements in a dashed frame), and Trench3DView
 * shows the section's pipes as tubes running along the trench in the preview's own GL renderer,
 * rotated by dragging. PANEL_CHROME_HEIGHT is the fixed title and bottom rows of the trench panel.
 */
package com.galvevan.feature.pipeline.preview

import android.opengl.GLSurfaceView
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvevan.core.domain.preview.CrossSection
import com.galvevan.core.domain.preview.DepthProfile
import com.galvevan.core.domain.preview.SectionPipe
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.gl.PreviewCameraController
import com.galvevan.core.gl.PreviewGlRenderer
import com.galvevan.core.gl.PreviewRenderConfig
import com.galvevan.core.ui.theme.BlueprintPalette
import kotlin.math.max
import kotlin.math.min

/** 共沟面板标题行与底部操作行的固定高度。 */
internal val PANEL_CHROME_HEIGHT = 128.dp

/** 三维排列中管道沿沟槽方向的示意长度（m）。 */
private const val TRENCH_LENGTH_M = 6.0

/** 纵断面：横轴为沿线累计里程，纵轴为埋深（地面在上）；相邻段以竖线相接。 */
internal fun DrawScope.drawDepthProfile(profile: DepthProfile) {
    // Everything is drawn inside a 12 dp inset on every side.
    val pad = 12.dp.toPx()
    val w = size.width - 2 * pad
    val h = size.height - 2 * pad
    // A zero or negative total chainage is replaced by 1 to avoid dividing by zero.
    val total = profile.totalM.takeIf { it > 0.0 } ?: 1.0
    // 20% headroom below the deepest span: with maxDepthM 2.5, a depth of 3.0 m maps to the bottom
    // of the inset area.
    val deepest = (profile.maxDepthM * 1.2).takeIf { it > 0.0 } ?: 1.0
    fun x(m: Double) = (pad + m / total * w).toFloat()
    fun y(d: Double) = (pad + d / deepest * h).toFloat()
    // The ground line is at depth 0, along the top of the inset area.
    drawLine(BlueprintPalette.green, Offset(pad, y(0.0)), Offset(pad + w, y(0.0)), 2.dp.toPx())
    var prev: Offset? = null
    for (span in profile.spans) {
        val a = Offset(x(span.startM), y(span.depthM))
        val b = Offset(x(span.endM), y(span.depthM))
        // The thin joiner runs from the previous span's end to this span's start. Spans 0–50 m at
        // 1.2 m and 50–90 m at 1.8 m give a vertical line at x(50) from 1.2 down to 1.8.
        prev?.let { drawLine(BlueprintPalette.blue, it, a, 2.dp.toPx()) }
        drawLine(BlueprintPalette.blue, a, b, 3.dp.toPx())
        // A dot marks each span's start, and the last span's end gets one after the loop.
        drawCircle(BlueprintPalette.blueDeep, 3.dp.toPx(), a)
        prev = b
    }
    prev?.let { drawCircle(BlueprintPalette.blueDeep, 3.dp.toPx(), it) }
}

/** 横断面：横轴为横向偏移，纵轴为埋深，等比例；[zoom] 以管群中心放大；示例排列外加虚线框。 */
internal fun DrawScope.drawCrossSection(section: CrossSection, zoom: Float, isDemo: Boolean) {
    val pad = 12.dp.toPx()
    // A 0.5 m margin is added on both lateral sides and below the deepest pipe; the vertical span
    // always starts at the ground.
    val margin = 0.5
    val spanX = section.maxOffsetM - section.minOffsetM + 2 * margin
    val spanY = section.maxDepthM + margin
    // A single scale is used for both axes, so circles stay round; zoom multiplies it.
    val scale = min((size.width - 2 * pad) / spanX, (size.height - 2 * pad) / spanY) * zoom
    val cx = (section.minOffsetM + section.maxOffsetM) / 2
    val pc = (section.minDepthM + section.maxDepthM) / 2
    // At zoom 1, cy is maxDepthM/2, the middle between ground and deepest pipe, and it moves
    // toward the pipe-group centre as zoom grows. With depths 1–2 m, zoom 1 gives 1.0 and zoom 2
    // gives 1.25.
    val cy = pc - (pc - section.maxDepthM / 2) / zoom
    // Maps (cx, cy) to the canvas centre, with depth increasing downward.
    fun at(offsetM: Double, depthM: Double) =
        Offset((size.width / 2 + (offsetM - cx) * scale).toFloat(), (size.height / 2 + (depthM - cy) * scale).toFloat())
    // The ground line is drawn across the full width at depth 0, so it can move out of view when
    // zoomed.
    val groundY = at(0.0, 0.0).y
    drawLine(BlueprintPalette.green, Offset(0f, groundY), Offset(size.width, groundY), 2.dp.toPx())
    for (pipe in section.pipes) {
        val c = at(pipe.offsetM, pipe.depthM)
        // The radius is floored at 3 dp so thin pipes stay visible at any scale.
        val r = max(pipe.radiusM * scale, 3.dp.toPx().toDouble()).toFloat()
        drawCircle(if (isDemo) BlueprintPalette.amber else BlueprintPalette.blue, r, c)
        drawCircle(BlueprintPalette.ink, r, c, style = Stroke(1.dp.toPx()))
    }
    if (isDemo && section.pipes.isNotEmpty()) {
        // The frame is padded by the largest radius plus 0.2 m so it clears every pipe outline.
        val r = section.pipes.maxOf { it.radiusM } + 0.2
        val tl = at(section.minOffsetM - r, section.minDepthM - r)
        val br = at(section.maxOffsetM + r, section.maxDepthM + r)
        drawRect(
            BlueprintPalette.amberInk, tl, Size(br.x - tl.x, br.y - tl.y),
            style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))),
        )
    }
}

/** 剖面管道 → 沿沟槽（−Z 方向）延伸的管段场景项：X 为横向偏移，Y 为 −埋深。 */
internal fun trenchItems(pipes: List<SectionPipe>, isDemo: Boolean): List<SceneItem> =
    pipes.mapIndexed { i, p ->
        SceneItem(
            id = "trench:$i",
            kind = SceneKind.TUBE,
            points = listOf(SceneSpan3(p.offsetM, -p.depthM, 0.0), SceneSpan3(p.offsetM, -p.depthM, -TRENCH_LENGTH_M)),
            radiusM = p.radiusM,
            colorArgb = (if (isDemo) BlueprintPalette.amber else BlueprintPalette.blue).toArgb(),
        )
    }

/** 共沟三维排列：预览所用的 GL 渲染器画剖面管道；拖动旋转（[enabled] 为假时不响应）。 */
@Composable
internal fun Trench3DView(
    pipes: List<SectionPipe>,
    modifier: Modifier = Modifier,
    isDemo: Boolean = false,
    enabled: Boolean = true,
    startNodeName: String? = null,
    endNodeName: String? = null,
) {
    // Items are rebuilt only when the pipes or the demo flag change.
    val items = remember(pipes, isDemo) { trenchItems(pipes, isDemo) }
    // Bounds are padded 1 m laterally and below the deepest pipe, and run from the ground at y 0
    // and z 0 back to −TRENCH_LENGTH_M. With no pipes they become x −1..1 and y −1..0.
    val bounds = remember(pipes) {
        SceneBounds(
            (pipes.minOfOrNull { it.offsetM } ?: 0.0) - 1.0, -(pipes.maxOfOrNull { it.depthM } ?: 0.0) - 1.0, -TRENCH_LENGTH_M,
            (pipes.maxOfOrNull { it.offsetM } ?: 0.0) + 1.0, 0.0, 0.0,
        )
    }
    // This renderer is separate from the main preview scene's, and is disposed with this view.
    val renderer = remember { PreviewGlRenderer() }
    // The controller starts from the default camera fitted to the bounds with factor 1.5, and is
    // recreated when the bounds change, which resets any rotation.
    val controller = remember(bounds) { PreviewCameraController(PreviewViewModel.DEFAULT_CAMERA.fit(bounds, 1.5)) }
    val camera by controller.current.collectAsState()
    DisposableEffect(renderer) { onDispose { renderer.dispose() } }
    // The ground is hidden once at start; the rest of the config stays at its defaults.
    LaunchedEffect(renderer) { renderer.setConfig(PreviewRenderConfig(groundVisible = false)) }
    // The scene is set after the config; the camera follows the controller's flow.
    LaunchedEffect(items) { renderer.setScene(items, bounds); renderer.requestRender?.invoke() }
    LaunchedEffect(camera) { renderer.setCamera(camera); renderer.requestRender?.invoke() }
    Box(modifier) {
        AndroidView(
            factory = { ctx ->
                GLSurfaceView(ctx).apply {
                    setEGLContextClientVersion(2)
                    setRenderer(renderer)
                    // As in the main scene, the surface draws only when requestRender is called.
                    renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                    renderer.requestRender = { requestRender() }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { renderer.setViewport(it.width, it.height) }
                .pointerInput(enabled, controller) {
                    // Drag deltas in pixels go straight to rotate. When disabled, the block
                    // returns at once; the key restarts it when enabled flips.
                    if (enabled) detectDragGestures { _, drag -> controller.rotate(drag.x.toDouble(), drag.y.toDouble()) }
                },
        )
        val label = MaterialTheme.typography.labelSmall
        // The start node's name goes bottom-left and the end node's top-right.
        startNodeName?.let { Text(it, Modifier.align(Alignment.BottomStart).padding(4.dp), style = label) }
        endNodeName?.let { Text(it, Modifier.align(Alignment.TopEnd).padding(4.dp), style = label) }
    }
}
