/*
 * Shows pipeline segments in two panes, a flat plan drawing and an OpenGL 3D scene, with their
 * share of space taken from SplitLayout for the available pixels. The top composable reads its
 * constraints, picks a row or a column, and hands the same segments to both panes. The 2D pane
 * maps every plan point into the canvas with one uniform scale. The 3D pane derives a dataset and
 * scene from segments and nodes, feeds them to one remembered PreviewGlRenderer, and refits the
 * camera whenever the scene or the pane's pixel size changes, drawing only on request.
 */
package com.galvevan.feature.pipeline

import android.content.Context
import android.opengl.GLSurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.render.SplitLayout
import com.galvevan.core.domain.render.SplitOrientation
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.GeoSceneBuilder
import com.galvevan.core.domain.scene3d.Scene3D
import com.galvevan.core.domain.scene3d.Scene3DBuilder
import com.galvevan.core.domain.scene3d.SceneDataset
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.gl.PreviewGlRenderer
import com.galvevan.core.gl.PreviewRenderConfig
import com.galvevan.core.map.BasemapTileStore
import com.galvevan.core.ui.theme.BlueprintPalette

// 2D|3D 分屏预览区：按可用尺寸决定左右或上下排列。
// - 2D：纯 Compose Canvas 绘制规划线主干（plan 平面）。
// - 3D：共享 PreviewGlRenderer 预览态，按分屏实际像素尺寸适配相机。
@Composable
fun PipelineSplitView(segments: List<PipelineSegment>, nodes: List<PipelineNode>) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // resolve works on the maximum pixel constraints and may return null, which the safe calls
        // below absorb.
        val split = SplitLayout.resolve(
            widthPx = constraints.maxWidth,
            heightPx = constraints.maxHeight,
        )
        // With a null split both weights fall back to 0.5, so the panes share space equally.
        val primary = split?.primaryFraction?.toFloat() ?: 0.5f
        val secondary = split?.secondaryFraction?.toFloat() ?: 0.5f

        // A null split, or any orientation not listed, lands in the else branch: a column with
        // equal halves.
        when (split?.orientation) {
            SplitOrientation.SIDE_BY_SIDE -> Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Weights divide the row's width in proportion, so fractions 0.6 and 0.4 give 60%
                // and 40% of the width while both panes keep full height.
                PlannedTopologyPane(
                    segments = segments,
                    modifier = Modifier.fillMaxHeight().weight(primary),
                )
                SceneGlPane(
                    segments = segments,
                    nodes = nodes,
                    modifier = Modifier.fillMaxHeight().weight(secondary),
                )
            }
            // In a column the same weights divide height instead of width.
            SplitOrientation.STACKED -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PlannedTopologyPane(
                    segments = segments,
                    modifier = Modifier.fillMaxWidth().weight(primary),
                )
                SceneGlPane(
                    segments = segments,
                    nodes = nodes,
                    modifier = Modifier.fillMaxWidth().weight(secondary),
                )
            }
            else -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PlannedTopologyPane(
                    segments = segments,
                    modifier = Modifier.fillMaxWidth().weight(0.5f),
                )
                SceneGlPane(
                    segments = segments,
                    nodes = nodes,
                    modifier = Modifier.fillMaxWidth().weight(0.5f),
                )
            }
        }
    }
}

@Composable
private fun PlannedTopologyPane(
    segments: List<PipelineSegment>,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.padding(1.dp)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Each plan point is indexed as [0] for x and [1] for y. Shorter points are dropped
            // here and again per segment, so that indexing never goes out of range.
            val all = segments.flatMap { seg ->
                seg.planPolyline.filter { it.size >= 2 }
            }
            // minOf and maxOf throw on an empty list, so nothing is drawn when no segment has a
            // usable point.
            if (all.isEmpty()) return@Canvas
            val minX = all.minOf { it[0] }
            val maxX = all.maxOf { it[0] }
            val minY = all.minOf { it[1] }
            val maxY = all.maxOf { it[1] }
            val pad = 12f
            // Ranges are held at 1 or more so that a single point or a straight axis-aligned line
            // cannot cause a division by zero.
            val maxRangeX = (maxX - minX).coerceAtLeast(1L).toDouble()
            val maxRangeY = (maxY - minY).coerceAtLeast(1L).toDouble()
            val sx = (size.width - 2f * pad) / maxRangeX
            val sy = (size.height - 2f * pad) / maxRangeY
            // The smaller factor is used for both axes to keep the aspect ratio. For a 400x200
            // canvas with ranges of 1000 by 1000, sx = 376/1000 = 0.376 and sy = 176/1000 = 0.176,
            // so scale is 0.176 and the drawing fills the height.
            val scale = minOf(sx, sy)
            fun tx(x: Long): Float = (pad + (x - minX) * scale).toFloat()
            // Canvas y grows downward, so y is flipped: the smallest plan y lands pad pixels above
            // the bottom edge.
            fun ty(y: Long): Float = (size.height - pad - (y - minY) * scale).toFloat()
            val gray = Color(0xE6F44336u.toInt())
            val dangerColor = BlueprintPalette.danger
            segments.forEach { seg ->
                val pl = seg.planPolyline.filter { it.size >= 2 }
                if (pl.isEmpty()) return@forEach
                // 所有点重合时画十字标记，否则画折线
                val isPoint = pl.first().let { p -> pl.all { it[0] == p[0] && it[1] == p[1] } }
                if (isPoint) {
                    val cx = tx(pl.first()[0])
                    val cy = ty(pl.first()[1])
                    // The two strokes form a cross reaching 6 px each side of the point.
                    drawLine(dangerColor, Offset(cx - 6f, cy), Offset(cx + 6f, cy), strokeWidth = 2f)
                    drawLine(dangerColor, Offset(cx, cy - 6f), Offset(cx, cy + 6f), strokeWidth = 2f)
                } else {
                    // One stroke joins each consecutive pair, so n points give n-1 lines.
                    for (i in 0 until pl.size - 1) {
                        drawLine(
                            gray,
                            Offset(tx(pl[i][0]), ty(pl[i][1])),
                            Offset(tx(pl[i + 1][0]), ty(pl[i + 1][1])),
                            strokeWidth = 2f,
                        )
                    }
                }
            }
        }
        // Box stacks the label over the canvas. The count covers all segments, including those
        // with nothing drawable.
        Text(
            text = "2D 拓扑 · ${segments.size} 段",
            modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// 共享 PreviewGlRenderer 预览态；GLSurfaceView 按需渲染，相机随 Pane 尺寸适配全图。
@Composable
private fun SceneGlPane(
    segments: List<PipelineSegment>,
    nodes: List<PipelineNode>,
    modifier: Modifier = Modifier,
) {
    // The dataset is rebuilt only when segments or nodes change, and the scene and geoOrigin
    // follow because they are keyed on the dataset.
    val dataset = remember(segments, nodes) { SceneDataset.from(segments, nodes) }
    val scene = remember(dataset) { Scene3DBuilder().build(dataset) }
    // 地理规划时使用地理原点，否则为 null
    val geoOrigin = remember(dataset) {
        // The value is non-null only when isGeoPlan holds; the LaunchedEffect below resends it to
        // the renderer whenever it changes.
        if (GeoSceneBuilder.isGeoPlan(dataset)) GeoOrigin(eastM = 0.0, northM = 0.0) else null
    }
    // With no keys, one renderer instance lives for the whole life of the pane across scene and
    // size changes.
    val renderer = remember { PreviewGlRenderer() }
    // 当前分屏 Pane 的真实像素尺寸（由 onSizeChanged 写入）。
    val pxSize = remember { mutableStateOf(IntSize.Zero) }
    val context = LocalContext.current
    // 底图 loader：瓦片缓存在应用 cacheDir 下
    val basemapStore = remember { BasemapTileStore(context.cacheDir) }

    // The loaders are attached once per renderer, and the renderer is disposed when the pane
    // leaves composition.
    DisposableEffect(renderer) {
        renderer.setGroundLoader(basemapStore)
        renderer.setTerrainAssets(context.assets)
        onDispose { renderer.dispose() }
    }

    LaunchedEffect(geoOrigin) {
        renderer.setGeoOrigin(geoOrigin)
    }

    Box(modifier = modifier.padding(1.dp)) {
        AndroidView(
            factory = { ctx: Context ->
                GLSurfaceView(ctx).apply {
                    // GLSurfaceView needs the client version set before setRenderer, and the
                    // render mode set after it.
                    setEGLContextClientVersion(2)
                    setRenderer(renderer)
                    renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                    // The callback lets size and scene updates below trigger a frame. Before this
                    // factory runs it is null, hence the ?.invoke calls.
                    renderer.requestRender = { requestRender() }
                    onResume()
                }
            },
            modifier = Modifier.fillMaxSize().onSizeChanged { size ->
                pxSize.value = size
                // The viewport and camera are applied at once on resize. Writing pxSize also
                // restarts the size-keyed effect below, which applies them a second time after
                // resending the scene.
                renderer.setViewport(size.width, size.height)
                renderer.setCamera(fittedCamera(scene, size))
                renderer.requestRender?.invoke()
            },
            update = { },
        )
        // scene 或 Pane 像素尺寸变化时，按同一顺序送达 setScene + setConfig，尺寸就绪后再设视口与相机。
        LaunchedEffect(scene, pxSize.value) {
            // On every restart the scene and config are resent before the viewport and camera, in
            // a fixed order.
            renderer.setScene(scene.items, scene.robustBoundsM)
            renderer.setConfig(splitSceneRenderConfig())
            // Before the first layout the size is zero, so the viewport and camera wait for
            // onSizeChanged.
            if (pxSize.value.width > 0 && pxSize.value.height > 0) {
                renderer.setViewport(pxSize.value.width, pxSize.value.height)
                renderer.setCamera(fittedCamera(scene, pxSize.value))
            }
            renderer.requestRender?.invoke()
        }
        DisposableEffect(Unit) {
            // On leaving composition an empty item list is passed, so the renderer keeps no scene
            // items.
            onDispose { renderer.setScene(emptyList(), scene.robustBoundsM) }
        }
        Text(
            text = "3D 预览 · 全图适配",
            modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A default config is built fresh on every effect run.
 */
fun splitSceneRenderConfig(): PreviewRenderConfig = PreviewRenderConfig()

private fun fittedCamera(scene: Scene3D, size: IntSize): PreviewCamera {
    // Aspect is width over height, so 800x400 gives 2.0. It falls back to 1.0 at zero height to
    // avoid dividing by zero.
    val aspect = if (size.height > 0) size.width.toDouble() / size.height else 1.0
    // These base values are only the input to fit, which returns the camera derived from
    // scene.robustCameraFit and the aspect.
    return PreviewCamera(
        target = SceneSpan3(0.0, 0.0, 0.0),
        distanceM = 100.0,
        azimuthDeg = 315.0,
        pitchDeg = 35.0,
        fovYDeg = 45.0,
    ).fit(
        scene.robustCameraFit,
        aspect,
    )
}
