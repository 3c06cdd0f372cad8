/*
 * Draws map tiles on a Compose canvas, each in its own place on screen, and wires a tile
 * controller into composition. rememberBasemapController creates the store and controller once,
 * and rememberBasemapState pushes the current view into the controller and reads back its state.
 * drawBasemap walks that state's tile ids and turns each tile's scene corners into screen points
 * with the caller's mapping. It hands raster payloads to drawRasterTile and vector payloads to
 * drawVectorTile or drawOverlayVectorTile. Each of those sets a translate, rotate and scale
 * transform, draws inside it and then restores the canvas, so no transform carries over to the
 * next tile.
 */
package com.galvevan.core.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.galvevan.core.map.mvt.MvtFeature
import com.galvevan.core.map.mvt.MvtGeomType
import com.galvevan.core.map.mvt.MvtPoint
import com.galvevan.core.map.mvt.MvtTile
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Creates the tile store and the controller once, scoped to the enclosing
 * composition. The store in the app's cache directory serves as the
 * controller's tile loader. */
@Composable
fun rememberBasemapController(): BasemapController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the cacheDir read on the first composition stays in use for as long
    // as this call remains in the composition.
    val store = remember { BasemapTileStore(context.cacheDir) }
    // The controller keeps the composition's coroutine scope, so its work is cancelled when this
    // composable leaves the composition.
    val controller = remember { BasemapController(store, scope) }
    return controller
}

/** Reads a [BasemapController]'s state and re-targets it to the current
 * source, frame, scene rect and scale whenever one of them changes. */
@Composable
fun rememberBasemapState(
    controller: BasemapController,
    source: BasemapSource,
    frame: SceneGeoFrame,
    sceneRect: BasemapTilePlanner.SceneRect,
    pxPerMeter: Double,
): BasemapFrameState {
    // Reading the flow through collectAsState recomposes the caller each time the controller emits
    // a new frame state.
    val state by controller.state.collectAsState()
    // Any change in these keys cancels a running update and starts a new one, so only the latest
    // view is pushed; keys are compared by equality.
    LaunchedEffect(controller, source, frame, sceneRect, pxPerMeter) {
        controller.update(source, frame, sceneRect, pxPerMeter)
    }
    return state
}

/** Draws loaded tiles into a [DrawScope], using `sceneToScreen` to place each
 * tile's four scene-space corners. Rotation uses the top edge's angle only.
 * Basemap tiles draw first, overlay tiles after them. */
fun DrawScope.drawBasemap(
    state: BasemapFrameState,
    frame: SceneGeoFrame,
    sceneToScreen: (Double, Double) -> Offset,
) {
    if (state.source == BasemapSource.NONE) return
    for (id in state.tiles) {
        // A tile with no payload yet is skipped, so a tile that is still loading leaves a gap
        // instead of blocking the others.
        val payload = state.payloads[id] ?: continue
        val corners = BasemapTilePlanner.tileSceneCorners(frame, id)
        // The code treats corner index 0 as top-left, 1 as top-right and 3 as bottom-left; index 2
        // is never read.
        val screen = corners.map { (sx, sfy) -> sceneToScreen(sx, sfy) }
        if (screen.size < 4) continue
        val tl = screen[0]
        val tr = screen[1]
        val bl = screen[3]
        val tileWidthPx = hypot((tr.x - tl.x).toDouble(), (tr.y - tl.y).toDouble()).toFloat()
        // A collapsed top edge gives a zero scale below, so such a tile is dropped before any
        // transform is set.
        if (tileWidthPx <= 0f) continue
        when (payload) {
            is BasemapPayload.Raster -> drawRasterTile(payload, tl, tr, bl)
            is BasemapPayload.Vector -> drawVectorTile(payload.tile, tl, tr, bl, state.styleZoom)
        }
    }
    // Overlay tiles use the same affine placement; only vector payloads are drawn.
    for (id in state.overlayTiles) {
        // The safe cast drops raster payloads in the overlay set without failing.
        val overlayPayload = state.overlayPayloads[id] as? BasemapPayload.Vector ?: continue
        val corners = BasemapTilePlanner.tileSceneCorners(frame, id)
        val screen = corners.map { (sx, sfy) -> sceneToScreen(sx, sfy) }
        if (screen.size < 4) continue
        val tl = screen[0]
        val tr = screen[1]
        val bl = screen[3]
        val tileWidthPx = hypot((tr.x - tl.x).toDouble(), (tr.y - tl.y).toDouble()).toFloat()
        if (tileWidthPx <= 0f) continue
        drawOverlayVectorTile(overlayPayload.tile, tl, tr, bl, state.styleZoom)
    }
}

private fun DrawScope.drawRasterTile(payload: BasemapPayload.Raster, tl: Offset, tr: Offset, bl: Offset) {
    val bmp = payload.image
    if (bmp.width <= 0 || bmp.height <= 0) return
    val bmpW = bmp.width.toFloat()
    // The angle of the top edge on screen, e.g. tl (0,0) and tr (0,100) give atan2(100,0) = 90°.
    val rotationDeg = Math.toDegrees(atan2((tr.y - tl.y).toDouble(), (tr.x - tl.x).toDouble())).toFloat()
    // Uniform scale from the top edge length, e.g. a 256 px bitmap whose edge is 512 px long gets
    // scale 2. Height takes the same factor, so the bitmap keeps its aspect ratio.
    val scale = hypot((tr.x - tl.x).toDouble(), (tr.y - tl.y).toDouble()).toFloat() / bmpW
    if (scale.isInfinite() || scale.isNaN() || scale <= 0f) return
    val drawContext = drawContext
    val saveCount = drawContext.canvas.save().let { drawContext.size }
    try {
        // Order matters: bitmap point (u,v) lands at tl + rotate(scale·(u,v)), so the bitmap's
        // origin sits on the tile's top-left corner.
        drawContext.transform.apply {
            translate(tl.x, tl.y)
            rotate(rotationDeg, Offset.Zero)
            this.scale(scale, scale, Offset.Zero)
        }
        // Drawn at its full native size in its own pixel space; the transform above does all the
        // placing.
        this.drawImage(
            image = bmp,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bmp.width, bmp.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(bmp.width, bmp.height),
            filterQuality = FilterQuality.Medium,
        )
    } finally {
        // Sits in finally so a failed draw still pops the save and the next tile starts from a
        // clean canvas.
        drawContext.canvas.restore()
        drawContext.size = saveCount
    }
}

/** Stroke width in tile units, so that after the tile's scale the line is
 * `lineWidthPx` wide on screen. */
private fun overlayStrokeWidth(scale: Float, lineWidthPx: Float): Float =
    (lineWidthPx / scale).coerceAtLeast(0.01f)

private fun DrawScope.drawOverlayVectorPrimitives(tile: MvtTile, extent: Int, scale: Float, zoom: Int) {
    for (layer in tile.layers) {
        // Only these named layers are drawn in the overlay; any other layer is ignored.
        when (layer.name) {
            "water" -> for (feature in layer.features) {
                if (feature.type == MvtGeomType.POLYGON) {
                    drawPath(pathOf(feature.lines), OverlayVectorStyle.WATER_FILL)
                }
            }
            "boundary", "waterway", "transportation" -> for (feature in layer.features) {
                if (feature.type == MvtGeomType.LINESTRING) {
                    // A feature without a class tag passes null to the width lookup.
                    val lineWidthPx = BasemapRoadWidths.lineWidthPx(layer.name, feature.tags["class"] as String?, zoom)
                    for (line in feature.lines) {
                        // A line needs at least two points to make a visible stroke, so shorter
                        // lines are skipped.
                        if (line.size < 2) continue
                        drawPath(
                            pathOf(listOf(line)),
                            OverlayVectorStyle.LINE,
                            style = Stroke(
                                width = overlayStrokeWidth(scale, lineWidthPx),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Same rule as overlayStrokeWidth, used for basemap lines.
 */
private fun vectorStrokeWidth(scale: Float, lineWidthPx: Float): Float =
    (lineWidthPx / scale).coerceAtLeast(0.01f)

/** Draws basemap layers that have a fill or line color in [VectorStyle];
 * polygons are filled, line strings stroked with a zoom-keyed width. */
private fun DrawScope.drawVectorPrimitives(tile: MvtTile, extent: Int, scale: Float, zoom: Int) {
    for (layer in tile.layers) {
        val fillColor = VectorStyle.fills[layer.name]
        val lineColor = VectorStyle.lines[layer.name]
        // Layers with neither color are skipped whole before their features are walked.
        if (fillColor == null && lineColor == null) continue
        for (feature in layer.features) {
            when (feature.type) {
                // All rings of a polygon go into one path, so they fill together as one shape.
                MvtGeomType.POLYGON -> if (fillColor != null) {
                    drawPath(pathOf(feature.lines), fillColor)
                }
                MvtGeomType.LINESTRING -> if (lineColor != null) {
                    val lineWidthPx = BasemapRoadWidths.lineWidthPx(layer.name, feature.tags["class"] as String?, zoom)
                    for (line in feature.lines) {
                        if (line.size < 2) continue
                        drawPath(
                            pathOf(listOf(line)),
                            lineColorFor(layer.name, feature),
                            style = Stroke(
                                width = vectorStrokeWidth(scale, lineWidthPx),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}

/** Draws a decoded vector basemap tile with the same rotate+scale affine
 * transform as [drawRasterTile], applied to the tile's own coordinate space. */
private fun DrawScope.drawVectorTile(tile: MvtTile, tl: Offset, tr: Offset, bl: Offset, zoom: Int) {
    // Tile units are taken from the first layer's extent, with a minimum of 1. A tile with no
    // layers falls back to 4096. Every layer is assumed to share that extent.
    val extent = tile.layers.firstOrNull()?.extent?.coerceAtLeast(1) ?: 4096
    val bmpW = extent.toFloat()
    val rotationDeg = Math.toDegrees(atan2((tr.y - tl.y).toDouble(), (tr.x - tl.x).toDouble())).toFloat()
    // Example: a 512 px top edge over extent 4096 gives scale 0.125, so the whole tile spans its
    // screen square.
    val scale = hypot((tr.x - tl.x).toDouble(), (tr.y - tl.y).toDouble()).toFloat() / bmpW
    if (scale.isInfinite() || scale.isNaN() || scale <= 0f) return
    val drawContext = drawContext
    val saveCount = drawContext.canvas.save().let { drawContext.size }
    try {
        drawContext.transform.apply {
            translate(tl.x, tl.y)
            rotate(rotationDeg, Offset.Zero)
            this.scale(scale, scale, Offset.Zero)
        }
        // Primitives draw in raw tile units; the transform set above maps them onto screen.
        drawVectorPrimitives(tile, extent, scale, zoom)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = saveCount
    }
}

/** Same affine transform as [drawVectorTile], drawn with the overlay palette
 * ([OverlayVectorStyle]). */
private fun DrawScope.drawOverlayVectorTile(tile: MvtTile, tl: Offset, tr: Offset, bl: Offset, zoom: Int) {
    // Extent and scale are found the same way as in drawVectorTile.
    val extent = tile.layers.firstOrNull()?.extent?.coerceAtLeast(1) ?: 4096
    val bmpW = extent.toFloat()
    val rotationDeg = Math.toDegrees(atan2((tr.y - tl.y).toDouble(), (tr.x - tl.x).toDouble())).toFloat()
    val scale = hypot((tr.x - tl.x).toDouble(), (tr.y - tl.y).toDouble()).toFloat() / bmpW
    if (scale.isInfinite() || scale.isNaN() || scale <= 0f) return
    val drawContext = drawContext
    val saveCount = drawContext.canvas.save().let { drawContext.size }
    try {
        drawContext.transform.apply {
            translate(tl.x, tl.y)
            rotate(rotationDeg, Offset.Zero)
            this.scale(scale, scale, Offset.Zero)
        }
        // Unlike drawVectorTile, layers are picked by name here rather than by VectorStyle
        // lookups.
        drawOverlayVectorPrimitives(tile, extent, scale, zoom)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = saveCount
    }
}

/** Picks a `"transportation"` line's color by its `class` feature tag — a
 * motorway or trunk draws in [VectorStyle.MOTORWAY]; every other class keeps
 * the plain [VectorStyle.lines] value. Any other layer uses its plain lookup,
 * falling back to a grey. */
private fun lineColorFor(layer: String, feature: MvtFeature): Color {
    if (layer != "transportation") return VectorStyle.lines[layer] ?: Color(0xFF9AA7B0)
    // A missing class tag gives null and falls to the plain transportation color.
    return when (feature.tags["class"] as String?) {
        "motorway", "trunk" -> VectorStyle.MOTORWAY
        else -> VectorStyle.lines.getValue("transportation")
    }
}

private fun pathOf(rings: List<List<MvtPoint>>): Path {
    val path = Path()
    for (ring in rings) {
        // Empty rings are skipped so no stray moveTo is left in the path.
        if (ring.isEmpty()) continue
        ring.forEachIndexed { index, point ->
            val x = point.x.roundToInt().toFloat()
            val y = point.y.roundToInt().toFloat()
            // Each ring opens a new subpath. Rings are not closed here; filled paths close
            // themselves, but stroked lines stay open.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
    }
    return path
}
