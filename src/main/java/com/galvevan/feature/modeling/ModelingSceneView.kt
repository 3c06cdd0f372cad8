/*
 * The segment's 3D view on the modeling screen. A GLSurfaceView hosts one remembered
 * PreviewGlRenderer, the same renderer the preview uses; the scene items, bounds, geo origin,
 * render mode and the view model's camera are handed to it as they change. One finger rotates,
 * two fingers pinch-zoom and pan; each gesture goes to the view model, whose camera comes back
 * through cameraOverride.
 */
package com.galvevan.feature.modeling

import android.opengl.GLSurfaceView
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewGlRenderer

/** 建模 3D 视图：单指旋转，双指缩放与平移（只读）。 */
@Composable
internal fun ModelingSceneView(
    items: List<SceneItem>,
    pivotLabel: String,
    bounds: SceneBounds?,
    cameraOverride: PreviewCamera,
    geoOrigin: GeoOrigin?,
    pipeRenderMode: PipeRenderMode,
    onRotate: (Double, Double) -> Unit,
    onZoom: (Double) -> Unit,
    onViewport: (Int, Int) -> Unit,
    onPlanPan: (Double, Double, Double, Double) -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Remembered so the same renderer instance survives recomposition; it is the one handed to the
    // GLSurfaceView below and the one every setter call in this function reaches.
    val renderer = remember { PreviewGlRenderer() }
    val context = LocalContext.current
    // The pointerInput block is keyed on Unit and never restarts, so it reads the callbacks
    // through these updated states to always call the latest lambdas.
    val rotate by rememberUpdatedState(onRotate)
    val zoom by rememberUpdatedState(onZoom)
    val pan by rememberUpdatedState(onPlanPan)
    // Keyed on the renderer, so the terrain assets are set once and the renderer is disposed when
    // the view leaves composition.
    DisposableEffect(renderer) {
        renderer.setTerrainAssets(context.assets)
        onDispose { renderer.dispose() }
    }
    // Each effect is keyed on its own input, so a value is pushed to the renderer only when that
    // input changes.
    LaunchedEffect(geoOrigin) { renderer.setGeoOrigin(geoOrigin) }
    // A null bounds skips the call, so the renderer keeps whatever scene it was last given.
    LaunchedEffect(items, bounds) { if (bounds != null) renderer.setScene(items, bounds) }
    LaunchedEffect(pipeRenderMode) { renderer.setPipeRenderMode(pipeRenderMode) }
    LaunchedEffect(cameraOverride) { renderer.setCamera(cameraOverride) }
    Box(
        modifier
            .semantics { contentDescription = ModelingLogic.sceneDescription(pivotLabel, items.size) }
            .onSizeChanged {
                // The renderer and the caller get the same pixel size, so the view model's camera
                // and the drawing agree on the viewport.
                renderer.setViewport(it.width, it.height)
                onViewport(it.width, it.height)
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start even if another handler
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val delta = event.calculatePan()
                        // Two or more pressed pointers mean pinch and pan; calculateZoom is the
                        // ratio of the pointers' current spread to the previous one, so 1f means
                        // no zoom this event.
                        if (event.changes.count { it.pressed } >= 2) {
                            val factor = event.calculateZoom()
                            if (factor != 1f) zoom(factor.toDouble())
                            if (delta != Offset.Zero) {
                                // The pan delta goes with the view's pixel size so the receiver
                                // can turn screen pixels into a plan offset.
                                pan(delta.x.toDouble(), delta.y.toDouble(), size.width.toDouble(), size.height.toDouble())
                            }
                        } else if (delta != Offset.Zero) {
                            rotate(delta.x.toDouble(), delta.y.toDouble())
                        }
                        // Consuming every change keeps parent scroll or tap handlers from also
                        // acting on these moves.
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.pressed })
                }
            },
    ) {
        // The factory runs once, so the GL view and the renderer hook are set up a single time.
        AndroidView(
            factory = { ctx ->
                GLSurfaceView(ctx).apply {
                    // GLSurfaceView requires the client version before setRenderer, and renderMode
                    // only after it, so this order must stay.
                    setEGLContextClientVersion(2)
                    setRenderer(renderer)
                    renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                    // In when-dirty mode frames are drawn only on request, so this hook lets the
                    // renderer ask the view for a new frame.
                    renderer.requestRender = { requestRender() }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
