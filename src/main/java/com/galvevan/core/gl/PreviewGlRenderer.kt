/*
 * Renders the 3D preview as a GLSurfaceView renderer. Setters, called off the GL thread, store
 * volatile scene, camera, config and selection state, mark the CPU meshes dirty where needed and
 * ask the view to redraw. onSurfaceCreated builds the single line shader program and readies the
 * terrain, basemap, overlay, ribbon and marker layers. onDrawFrame rebuilds the meshes only when
 * dirty, derives one MVP from the camera, lets terrain or the basemap backdrop draw first, then
 * draws the overlays, items, ribbons and markers in a fixed order, and finishes with diagnostics
 * and a one-shot terrain auto-frame. onSurfaceChanged tracks the viewport and may refit the camera
 * when the aspect changes.
 *
 * Turns a tube polyline into line edges for drawing. Each segment gets a centre line, a top line
 * raised by the radius, and left and right lines offset sideways in the XZ plane. Side lines are
 * skipped for segments that are nearly vertical or very short, and closure adds one extra centre
 * edge from the last point back to the first.
 */
package com.galvevan.core.gl

import android.content.res.AssetManager
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.ReferenceLayer
import com.galvevan.core.domain.preview.depthBandYs
import com.galvevan.core.domain.preview.projectionSegments
import com.galvevan.core.domain.preview.sortedByScreenDepth
import com.galvevan.core.domain.preview.withoutOutlierTubes
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.VerticalScale
import com.galvevan.core.map.RasterTileLoader
import com.galvevan.core.map.SceneGeoFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 生成水平侧线所需的最小段长（XZ 平面，米）。 */
private const val TUBE_SIDE_MIN_LENGTH_M = 1e-6

/**
 * Only y changes; x and z are copied.
 */
private fun SceneSpan3.raiseY(dy: Double) = copy(y = y + dy)

private fun SceneSpan3.offsetXZ(dx: Double, dz: Double) = copy(x = x + dx, z = z + dz)

/**
 * 为管线折线构建显示边：每段生成中心线、顶面线，以及左右水平侧线（段过短时无侧线）；
 * closure 且点数 ≥ 3 时补一条末点 → 首点的中心线。
 */
fun tubeEdges(points: List<SceneSpan3>, radiusM: Double, closure: Boolean): List<TubeEdge> {
    // With fewer than two points there is no segment, so there are no edges.
    if (points.size < 2) return emptyList()
    // Capacity is four edges per point, the most one segment can add.
    val edges = ArrayList<TubeEdge>(points.size * 4)
    for (i in 0 until points.size - 1) {
        val a = points[i]; val b = points[i + 1]
        // 中心线：沿原折线（不抬高）。
        edges += TubeEdge(a, b, TubeEdgeRole.CENTER)
        // 顶面线：中心线抬高 radiusM 米。
        edges += TubeEdge(a.raiseY(radiusM), b.raiseY(radiusM), TubeEdgeRole.TOP)
        // 侧线：XZ 平面内垂直于段方向偏移，Y 不变。
        val offset = horizontalSideOffset(a, b, radiusM) ?: continue
        edges += TubeEdge(a.offsetXZ(offset.first, offset.second), b.offsetXZ(offset.first, offset.second), TubeEdgeRole.SIDE_LEFT)
        edges += TubeEdge(a.offsetXZ(-offset.first, -offset.second), b.offsetXZ(-offset.first, -offset.second), TubeEdgeRole.SIDE_RIGHT)
    }
    // 闭合边：末点 → 首点。
    if (closure && points.size >= 3) edges += TubeEdge(points[points.size - 1], points[0], TubeEdgeRole.CENTER)
    return edges
}

/** XZ 平面内垂直 (a→b) 方向、长度为 r 的偏移（返回 (OffsetX, OffsetZ)），线段太短时 null。 */
private fun horizontalSideOffset(a: SceneSpan3, b: SceneSpan3, r: Double): Pair<Double, Double>? {
    // Only the horizontal run counts, so a segment whose ends differ only in y has length 0 and
    // gets no side lines.
    val dx = b.x - a.x; val dz = b.z - a.z
    val len = hypot(dx, dz)
    if (len < TUBE_SIDE_MIN_LENGTH_M) return null
    // 垂直于 (dx, dz) 的单位向量 = (-dz, dx)/len；左侧 +r，右侧 -r。
    return (-dz / len * r) to (dx / len * r)
}

/**
 * GLSurfaceView renderer for the 3D preview.
 *
 * Scene item coordinates ([SceneSpan3] x/y/z, meters) are used directly as GL units with a
 * single MVP built from [PreviewCamera]. Every [SceneItem] is expanded on the CPU into colored
 * line segments drawn by one shader program; the terrain, basemap and offline-tile channels
 * draw beneath them, followed by the ground quad, grid, north arrow, depth bands, projection
 * dashes, item meshes, pipe ribbons and node markers.
 */
class PreviewGlRenderer : GLSurfaceView.Renderer {

    /**
     * CPU-built geometry: positions hold 3 floats per vertex, colors 4 floats per vertex, and
     * count is the vertex count handed to glDrawArrays.
     */
    private class Mesh(val positions: FloatBuffer, val colors: FloatBuffer, val count: Int)

    /**
     * Written from other threads and read on the GL thread; onDrawFrame copies camera, config and
     * viewport into locals once, so a whole frame works from one snapshot of each.
     */
    @Volatile private var items: List<SceneItem> = emptyList()
    @Volatile private var bounds: SceneBounds? = null
    @Volatile private var config: PreviewRenderConfig = PreviewRenderConfig()
    @Volatile private var camera: PreviewCamera? = null
    @Volatile private var viewportWidth = 0
    @Volatile private var viewportHeight = 0

    /** Invoked when the view should redraw (e.g. a tile arrived). */
    @Volatile
    var requestRender: (() -> Unit)? = null

    /**
     * Invoked on the GL thread with a camera reframed onto the terrain, either after a
     * significant surface aspect change or when the terrain was drawn off-screen.
     */
    @Volatile
    var onAutoFrameCamera: ((PreviewCamera) -> Unit)? = null

    /** Invoked on the GL thread with the surface pixel size on every [onSurfaceChanged]. */
    @Volatile
    var onSurfaceSize: ((width: Int, height: Int) -> Unit)? = null

    /** The last surface aspect (`width / height`) seen by [onSurfaceChanged]; 0 until then. */
    private var lastSurfaceAspect = 0.0

    /**
     * Whether the terrain auto-frame check has already run. Reset by [onSurfaceChanged] on a
     * significant aspect change so the view is re-checked once rather than every frame.
     */
    private var autoFrameChecked = false

    // Last result of GroundDrawPolicy.terrainRequested; a change forces a diagnostics log.
    private var lastTerrainRequested: Boolean? = null

    // Logs once on the first frame in which the terrain was actually drawn.
    private var terrainFirstDrawLogged = false
    /**
     * Incremented once per frame that reaches logTerrainDiagnostics; frames that return early from
     * onDrawFrame do not count.
     */
    private var frameCounter = 0L

    /** Tiled raster basemap channel. */
    private val ground = GroundBasemapChannel({ requestRender?.invoke() })

    /** Real-height terrain channel. */
    private val terrain = TerrainGroundChannel({ requestRender?.invoke() })

    /** Offline tile overlay draped onto the terrain. */
    private val offlineTiles = OfflineTileOverlay({ requestRender?.invoke() })

    /** Load state of the basemap channel. */
    val groundState: StateFlow<GroundBasemapState> get() = ground.state
    /**
     * The same flow that logTerrainDiagnostics reads for the vertex count and terrain Y range.
     */
    val terrainState: StateFlow<TerrainGroundState> get() = terrain.state

    /** Geographic origin of the scene; without it the basemap uses an absolute-meters frame. */
    @Volatile private var geoOrigin: GeoOrigin? = null

    /**
     * The frame is refreshed from the current geo origin before the loader is handed over, so the
     * loader is paired with the frame that matches geoOrigin at that moment.
     */
    fun setGroundLoader(loader: RasterTileLoader?) {
        ground.setFrame(groundFrame())
        ground.setLoader(loader)
    }

    /**
     * With an origin, east and north meters are scaled by 1000 and rounded to Long, e.g. eastM
     * 512.3456 gives 512346. Without one, an absolute-meters frame is used. A new frame object is
     * built on every call.
     */
    private fun groundFrame(): SceneGeoFrame = geoOrigin
        ?.let { SceneGeoFrame.localMeters(DefaultGeoBridge(), (it.eastM * 1000.0).roundToLong(), (it.northM * 1000.0).roundToLong()) }
        ?: SceneGeoFrame.absoluteMeters(DefaultGeoBridge())

    /** Supply the scene's geographic origin; the basemap channels re-anchor to it. */
    fun setGeoOrigin(origin: GeoOrigin?) {
        // The == check makes setting an equal origin again a no-op, with no re-anchoring and no
        // redraw.
        if (geoOrigin == origin) return
        geoOrigin = origin
        // All three channels get a frame built from the same origin, so basemap, terrain and
        // overlay stay aligned.
        ground.setFrame(groundFrame())
        terrain.setFrame(groundFrame())
        terrain.setGeoOrigin(origin)
        offlineTiles.frame = groundFrame()
        requestRedraw()
    }

    /** Supply the elevation source for the terrain channel. */
    fun setTerrainLoader(loader: TerrainAssetLoader?) {
        // Frame and origin are pushed before the loader, and the overlay frame is refreshed too.
        // Unlike setGeoOrigin, no redraw is requested here.
        terrain.setFrame(groundFrame())
        terrain.setGeoOrigin(geoOrigin)
        terrain.setLoader(loader)
        offlineTiles.frame = groundFrame()
    }

    /** Supply the terrain and offline tile sources from the app assets. */
    fun setTerrainAssets(assets: AssetManager) {
        // Terrain elevations and offline tiles both come from the same AssetManager.
        setTerrainLoader(AssetTerrainLoader(assets))
        setTileAssets(assets)
    }

    fun setTileAssets(assets: AssetManager) {
        offlineTiles.source = AssetTileSource(assets)
    }

    /**
     * All three channels retry together, so a partial failure in any of them is retried by one
     * call.
     */
    fun retryGround() {
        ground.retry()
        terrain.retry()
        offlineTiles.retry()
        // Drop the overlay meshes so they are rebuilt after the retry.
        offlineTiles.invalidateMeshes()
    }

    /** Release the basemap channels. */
    fun dispose() {
        // Only the channels are closed; the shader program and the CPU meshes are left as they
        // are.
        ground.close()
        terrain.close()
        offlineTiles.close()
    }
    /**
     * Set by the scene, config and chaining setters and by onSurfaceCreated; onDrawFrame clears it
     * right before rebuildMeshes on the GL thread, so a setter that runs during the rebuild keeps it set.
     */
    @Volatile private var sceneDirty = true

    /**
     * Chained-pipe display: contiguous segments are merged into display items via
     * [buildChainedDisplay]. Default ON.
     */
    @Volatile private var chainDisplay: Boolean = true

    /** Pipe rendering mode: wireframe meshes or ribbons. */
    @Volatile private var pipeRenderMode: PipeRenderMode = PipeRenderMode.DEFAULT

    /**
     * Both layers are set up in onSurfaceCreated, drawn every frame from displayItems, and
     * invalidated whenever the scene or the chaining changes.
     */
    private val ribbons = PipeRibbonLayer()
    private val nodeMarkers = NodeMarkerLayer()

    /** True while the pipe ribbons report a width boost. */
    private val _pipeWidthBoosted = MutableStateFlow(false)
    /**
     * Mirrors ribbons.boosted after each ribbon draw and is forced to false in wireframe mode; it
     * is only written when the value differs, so collectors see changes only.
     */
    val pipeWidthBoosted: StateFlow<Boolean> = _pipeWidthBoosted.asStateFlow()

    /**
     * Program 0 means no usable program, and onDrawFrame then draws nothing; the locations stay -1
     * until a program links.
     */
    private var program = 0
    private var aPosition = -1
    private var aColor = -1
    private var uMvp = -1
    private var uSelected = -1
    private var uHighlight = -1
    private var uAlpha = -1

    /** Supported line-width range, queried once per surface creation. */
    private var minLineWidth = 1f
    /**
     * Both default to 1, so if the driver query gives unusable values every line width clamps to
     * 1.
     */
    private var maxLineWidth = 1f

    /**
     * Keyed by display item id, not by segment id; items whose mesh build returned null have no
     * entry.
     */
    private var itemMeshes: Map<String, Mesh> = emptyMap()
    private var gridMesh: Mesh? = null
    private var groundMesh: Mesh? = null
    private var northMesh: Mesh? = null
    private var bandMesh: Mesh? = null
    private var projectionMesh: Mesh? = null
    /**
     * Holds a segment id as set by the caller; onDrawFrame maps it to the drawn display item id.
     */
    @Volatile private var selectedId: String? = null

    /** The display items actually drawn; rebuilt together with [itemMeshes]. */
    private var displayItems: List<SceneItem> = emptyList()

    /** Original segment id → display item id. */
    private var segmentToDisplay: Map<String, String> = emptyMap()

    /**
     * Passed as uHighlight; the vertex shader replaces an item's color with it when uSelected is
     * 1.
     */
    private val highlightRgba = rgbaOf(0xE600E5FF.toInt())

    /**
     * Terrain switches to absolute elevation as soon as any item carries a ground elevation.
     * Ribbons, markers, overlay meshes and the item meshes are all invalidated, because each is
     * derived from the items.
     */
    fun setScene(items: List<SceneItem>, bounds: SceneBounds) {
        this.items = items
        this.bounds = bounds
        ground.setSceneBounds(bounds)
        terrain.setSceneBounds(bounds)
        terrain.setAbsoluteElevation(items.any { it.meta?.groundElevationM != null })
        // Overlay meshes depend on the scene; rebuild them on the next frame.
        offlineTiles.invalidateMeshes()
        sceneDirty = true
        ribbons.invalidate()
        nodeMarkers.invalidate()
        requestRedraw()
    }

    /**
     * Always marks the scene dirty because buildBands reads config.verticalScale; ribbons and
     * markers are not invalidated here.
     */
    fun setConfig(config: PreviewRenderConfig) {
        this.config = config
        offlineTiles.verticalScale = config.verticalScale
        offlineTiles.enabled = config.offlineTilesVisible
        sceneDirty = true
        requestRedraw()
    }

    /** Toggle chained-pipe display; marks the meshes dirty so the next frame re-chains. */
    fun setChainDisplay(enabled: Boolean) {
        // Returning early on an unchanged value avoids a full re-chain and mesh rebuild.
        if (chainDisplay == enabled) return
        chainDisplay = enabled
        sceneDirty = true
        ribbons.invalidate()
        nodeMarkers.invalidate()
        requestRedraw()
    }

    fun setPipeRenderMode(mode: PipeRenderMode) {
        // No rebuild is needed: itemMeshes already holds tube meshes, and the draw loop picks
        // wireframe or ribbons each frame.
        if (pipeRenderMode == mode) return
        pipeRenderMode = mode
        requestRedraw()
    }

    /** The current camera, or null before one was set. */
    fun cameraSnapshot(): PreviewCamera? = camera

    /** The current surface pixel size. */
    fun surfaceViewport(): Pair<Int, Int> = viewportWidth to viewportHeight

    /**
     * Only stores the camera; the matrices are derived from it in every frame.
     */
    fun setCamera(camera: PreviewCamera) {
        this.camera = camera
        requestRedraw()
    }

    /**
     * The same fields are also written by onSurfaceChanged; whichever call comes last wins until
     * the next one.
     */
    fun setViewport(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        requestRedraw()
    }

    /**
     * No rebuild is needed, since selection is applied as a per-draw uniform.
     */
    fun setSelection(itemId: String?) {
        selectedId = itemId
        requestRedraw()
    }

    /**
     * Runs for each new EGL context, when all earlier GL handles are gone. LEQUAL lets later
     * geometry at the same depth still pass, e.g. the grid at y = 0 over the ground quad at y = 0.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val bg = rgbaOf(0xFFF5F7FA.toInt())
        GLES20.glClearColor(bg[0], bg[1], bg[2], 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Line widths are clamped into the driver's supported range.
        val range = FloatArray(2)
        // The range is accepted only if both ends are finite, ordered and the minimum is positive;
        // otherwise the 1..1 defaults remain.
        GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, range, 0)
        if (!range[0].isInfinite() && !range[0].isNaN() && !range[1].isInfinite() && !range[1].isNaN() &&
            range[1] >= range[0] && range[0] > 0f
        ) {
            minLineWidth = range[0]
            maxLineWidth = range[1]
        }

        // Attribute and uniform names must match the VERTEX_SHADER and FRAGMENT_SHADER sources.
        program = buildProgram()
        if (program != 0) {
            aPosition = GLES20.glGetAttribLocation(program, "aPosition")
            aColor = GLES20.glGetAttribLocation(program, "aColor")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uSelected = GLES20.glGetUniformLocation(program, "uSelected")
            uHighlight = GLES20.glGetUniformLocation(program, "uHighlight")
            uAlpha = GLES20.glGetUniformLocation(program, "uAlpha")
        }
        // Every layer creates its own GL resources for the new context; sceneDirty then forces the
        // CPU meshes to rebuild on the next drawable frame.
        ground.onSurfaceCreated()
        terrain.onSurfaceCreated()
        offlineTiles.onSurfaceCreated()
        ribbons.onSurfaceCreated()
        nodeMarkers.onSurfaceCreated()
        sceneDirty = true
    }

    /**
     * The first call sees lastSurfaceAspect 0, so prevAspect is 0; e.g. a 1080x1920 surface gives
     * newAspect 0.5625, and RefitPolicy decides whether that counts as a refit.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewportWidth = width
        viewportHeight = height
        onSurfaceSize?.invoke(width, height)
        // Re-fit the terrain view only when [RefitPolicy] deems the aspect change significant.
        if (width > 0 && height > 0) {
            val newAspect = width.toDouble() / height
            val prevAspect = lastSurfaceAspect
            lastSurfaceAspect = newAspect
            // Clearing autoFrameChecked lets maybeAutoFrameTerrain run its visibility check once
            // more after the refit.
            if (RefitPolicy.shouldRefit(prevAspect, newAspect)) {
                autoFrameChecked = false
                refitTerrain(prevAspect, newAspect)
            }
        }
    }

    /**
     * Reframes the current camera onto the terrain bounds for [newAspect] and hands it to
     * [onAutoFrameCamera]. No-op without a camera or terrain bounds.
     */
    private fun refitTerrain(previousAspect: Double, newAspect: Double) {
        // Either missing value skips the refit silently; the callback is not invoked.
        val c = camera ?: return
        val terrainBounds = terrain.terrainBounds() ?: return
        val refit = TerrainViewFallback.reframe(c, terrainBounds, newAspect)
        BasemapDiagnostics.log(
            "terrain refit: aspect ${fmt2(previousAspect)} → ${fmt2(newAspect)} distance=${fmt1(refit.distanceM)}",
        )
        onAutoFrameCamera?.invoke(refit)
    }

    /**
     * The clear runs before the early return, so a frame that cannot draw still shows the
     * background.
     */
    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val width = viewportWidth
        val height = viewportHeight
        val c = camera
        // Returning here leaves sceneDirty set, so the rebuild waits until a program, a camera and
        // a non-zero viewport all exist.
        if (program == 0 || c == null || width <= 0 || height <= 0) return
        val cfg = config
        if (sceneDirty) {
            sceneDirty = false
            rebuildMeshes()
        }

        // multiply(projection, view) yields projection × view; scene meters act directly as model
        // coordinates, with no model matrix.
        val aspect = width.toDouble() / height.toDouble()
        val mvp = multiply(c.projectionMatrix(aspect), c.viewMatrix())
        val hasGeoOrigin = geoOrigin != null
        // Terrain can count as available only with a geo origin and loaded content; the basemap
        // counts as loaded once it has at least one tile.
        val terrainPlan = GroundDrawPolicy.plan(cfg, hasGeoOrigin && terrain.hasContent(), ground.state.value.loaded > 0)
        terrain.setEnabled(terrainPlan.drawTerrain)
        // terrainDrew comes from the channel's own result, so it can be false even when the plan
        // asked for terrain.
        val terrainDrew = if (terrainPlan.drawTerrain) {
            terrain.onFrame(width, height, mvp, cfg.verticalScale)
        } else false
        // The basemap backdrop draws only where the terrain did not; without a geo origin it is
        // skipped once the terrain has content.
        val backdropEnabled = !terrainDrew && cfg.groundVisible && cfg.groundBasemapVisible &&
            (hasGeoOrigin || !terrain.hasContent())
        ground.setEnabled(backdropEnabled)
        // Short-circuit evaluation: ground.onFrame is not called at all when the backdrop is
        // disabled.
        val backdropDrew = backdropEnabled && ground.onFrame(c, width, height, mvp)
        val terrainOrBackdropDrew = terrainDrew || backdropDrew
        // The offline overlay drapes only onto terrain that drew in this frame and samples ground
        // height through groundYAtScene.
        if (terrainDrew && cfg.groundVisible && cfg.offlineTilesVisible) {
            val byId = terrain.terrainBounds()
            offlineTiles.onFrame(c, width, height, mvp, byId) { e, n -> terrain.groundYAtScene(e, n) }
        }

        // The line program is bound after the channels have drawn, and every uniform is set again
        // each frame. Opacity is clamped, e.g. 0.1 becomes 0.3 and 1.5 becomes 1.
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform1f(uSelected, 0f)
        GLES20.glUniform4fv(uHighlight, 1, highlightRgba, 0)
        GLES20.glUniform1f(uAlpha, cfg.opacity.coerceIn(0.3f, 1f))
        GLES20.glLineWidth(1f)
        // The translucent ground quad only fills in when neither terrain nor backdrop drew.
        if (cfg.groundVisible && !terrainOrBackdropDrew) {
            // Depth writes are off while the translucent quad draws, so it never hides later
            // geometry at or behind y = 0; they are turned back on right after.
            groundMesh?.let { ground -> GLES20.glDepthMask(false); drawMesh(ground, GLES20.GL_TRIANGLES); GLES20.glDepthMask(true) }
        }

        // Grid and north arrow draw whenever their meshes exist; they are null only when the scene
        // bounds gave no usable extent.
        gridMesh?.let { drawMesh(it, GLES20.GL_LINES) }
        northMesh?.let { drawMesh(it, GLES20.GL_LINES) }
        if (cfg.depthBandsVisible) bandMesh?.let { drawMesh(it, GLES20.GL_LINES) }
        if (cfg.projectionVisible) projectionMesh?.let { drawMesh(it, GLES20.GL_LINES) }

        // Selection is keyed by segment id; map it to the display item that is drawn.
        val drawItems = c.sortedByScreenDepth(displayItems, width.toDouble(), height.toDouble())
        // An id missing from segmentToDisplay is used as is, which covers chaining being off,
        // where the map is empty.
        val selectedDrawId = selectedId?.let { segmentToDisplay[it] ?: it }
        val wireframe = pipeRenderMode == PipeRenderMode.WIRE
        for (it in drawItems) {
            val m = itemMeshes[it.id] ?: continue
            // In ribbon mode the tube meshes are skipped; other kinds still draw as lines.
            if (!wireframe && it.kind == SceneKind.TUBE) continue // ribbons draw the tubes
            val sel = it.id == selectedDrawId
            GLES20.glUniform1f(uSelected, if (sel) 1f else 0f)
            // Widths are clamped to the driver range, e.g. with a maximum of 1 both the selected
            // and unselected widths become 1.
            GLES20.glLineWidth((if (sel) SELECTED_LINE_WIDTH_PX else NON_TUBE_LINE_WIDTH_PX).coerceIn(minLineWidth, maxLineWidth))
            drawMesh(m, GLES20.GL_LINES)
        }
        // Reset so the ribbon and marker layers, and the next frame, do not start in the
        // highlighted state.
        GLES20.glUniform1f(uSelected, 0f)
        GLES20.glLineWidth(1f)
        if (wireframe) {
            if (_pipeWidthBoosted.value) _pipeWidthBoosted.value = false
        } else {
            // Ribbons get the same clamped opacity as the line program.
            ribbons.draw(mvp, width, height, displayItems, c, selectedDrawId, cfg.opacity.coerceIn(0.3f, 1f))
            if (_pipeWidthBoosted.value != ribbons.boosted) _pipeWidthBoosted.value = ribbons.boosted
        }
        // Node markers draw in both render modes.
        nodeMarkers.draw(mvp, width, height, displayItems, selectedDrawId, cfg.opacity.coerceIn(0.3f, 1f))

        // On the first frame lastTerrainRequested is null, so the change test is true and
        // diagnostics log immediately.
        val terrainRequested = GroundDrawPolicy.terrainRequested(cfg)
        val terrainRequestChanged = lastTerrainRequested != terrainRequested
        lastTerrainRequested = terrainRequested
        logTerrainDiagnostics(terrainPlan.drawTerrain, terrainDrew, c, terrainRequestChanged)
        // Runs after drawing, so it uses this frame's terrainDrew result.
        maybeAutoFrameTerrain(c, aspect, terrainDrew)
    }

    /**
     * Logs the terrain draw state on the first drawn frame, every
     * [TERRAIN_DIAG_FRAME_INTERVAL] frames, or when [force] is set.
     */
    private fun logTerrainDiagnostics(enabled: Boolean, drew: Boolean, cam: PreviewCamera, force: Boolean = false) {
        // Logs every 60th counted frame, e.g. frames 60, 120 and 180, plus one extra log on the
        // first frame terrain drew; that flag is never reset, so this happens once per renderer.
        frameCounter++
        val isFirstDraw = drew && !terrainFirstDrawLogged
        if (drew) terrainFirstDrawLogged = true
        val shouldLog = force || frameCounter % TERRAIN_DIAG_FRAME_INTERVAL == 0L || isFirstDraw
        if (!shouldLog) return

        val state = terrain.state.value
        val sceneBounds = bounds
        val r = cam.eye()
        // The raw items are scanned, not the display items. The MAX_VALUE sentinels stay crossed
        // (min > max) when no TUBE, PIN or BOX point exists, which prints "(n/a)".
        var pipelineYMin = Double.MAX_VALUE
        var pipelineYMax = -Double.MAX_VALUE
        for (item in items) {
            if (item.kind != SceneKind.TUBE && item.kind != SceneKind.PIN && item.kind != SceneKind.BOX) continue
            for (point in item.points) {
                if (point.y < pipelineYMin) pipelineYMin = point.y
                if (point.y > pipelineYMax) pipelineYMax = point.y
            }
        }
        val pipelineYRange = if (pipelineYMin <= pipelineYMax) "(${fmt1(pipelineYMin)},${fmt1(pipelineYMax)})" else "(n/a)"
        val vertexCount = state.vertexCount
        BasemapDiagnostics.log(
            "terrain draw: enabled=$enabled drew=$drew verts=$vertexCount drawCalls=${if (drew) 1 else 0} " +
                "camPos=(${fmt1(r.x)},${fmt1(r.y)},${fmt1(r.z)}) " +
                "sceneBounds=(${fmt1(sceneBounds?.minX ?: 0.0)},${fmt1(sceneBounds?.minZ ?: 0.0)},${fmt1(sceneBounds?.maxX ?: 0.0)},${fmt1(sceneBounds?.maxZ ?: 0.0)}) " +
                "terrainY=(${fmt1(state.minY)},${fmt1(state.maxY)}) " +
                "pipelineY=$pipelineYRange",
        )
    }

    /**
     * Once per check cycle, after the terrain has been drawn, reframes the camera onto the
     * terrain if it is not visible from the current view.
     */
    private fun maybeAutoFrameTerrain(cam: PreviewCamera, aspect: Double, drewTerrain: Boolean) {
        // autoFrameChecked is set only once a callback and terrain bounds exist, so frames lacking
        // either keep retrying. A visible terrain ends the cycle with no callback.
        if (autoFrameChecked || !drewTerrain) return
        val callback = onAutoFrameCamera ?: return
        val tb = terrain.terrainBounds() ?: return
        autoFrameChecked = true
        if (TerrainViewFallback.isVisible(cam, tb, aspect)) return
        val fitted = TerrainViewFallback.reframe(cam, tb, aspect)
        val t = tb.center
        BasemapDiagnostics.log(
            "terrain auto-frame: terrain off-screen → target=(${fmt1(t.x)},${fmt1(t.y)},${fmt1(t.z)}) distance=${fmt1(fitted.distanceM)}",
        )
        callback.invoke(fitted)
    }

    /**
     * Items are read once into current, so chaining, bands and projections all work from the same
     * list even if setScene runs meanwhile. Bands and projections use the raw items, not the
     * chained display.
     */
    private fun rebuildMeshes() {
        val current = items
        // Chaining ON merges segments into display items; OFF keeps the items as they are.
        val display = if (chainDisplay) buildChainedDisplay(current)
            else ChainedDisplay(current, emptyMap())
        displayItems = display.items
        segmentToDisplay = display.segmentToDisplay
        // The map is sized to the display items and keeps their order; items without geometry are
        // left out, and the draw loop skips them.
        val meshes = LinkedHashMap<String, Mesh>(display.items.size)
        for (item in display.items) {
            val mesh = buildItemMesh(item) ?: continue
            meshes[item.id] = mesh
        }
        itemMeshes = meshes

        // Grid, ground, north arrow and bands need usable scene bounds.
        val extent = bounds?.extentOf()
        gridMesh = extent?.let { buildGrid(it) }
        groundMesh = extent?.let { buildGround(it) }
        northMesh = extent?.let { buildNorth(it) }
        bandMesh = extent?.let { buildBands(it, current) }
        projectionMesh = buildProjections(current)
    }

    /** Expand one scene item into colored line segments. */
    private fun buildItemMesh(item: SceneItem): Mesh? {
        // Three shades per item: base, a lightened variant for top edges, and a darkened variant
        // where each channel keeps 65%, e.g. 0.5 becomes 0.325.
        val base = rgbaOf(item.colorArgb)
        val lit = lightenRgba(item.colorArgb)
        val deep = darkenRgba(item.colorArgb)
        val segments = ArrayList<Pair<SceneSpan3, SceneSpan3>>()
        val segColors = ArrayList<FloatArray>()
        when (item.kind) {
            SceneKind.BOX -> {
                // The first point is used as the cube center and the radius as its half-size. E.g.
                // center y 2 with s 0.5 gives topY 2.5: the 4 edges with both ends at 2.5 use lit,
                // the other 8 use base. The 1e-9 tolerance absorbs rounding.
                val corner = item.points.firstOrNull() ?: return null
                // The floor only guards a zero radius.
                val s = Math.max(item.radiusM, 0.05)
                val topY = corner.y + s
                for ((a, b) in cubeEdges(corner, s)) {
                    val onTop = a.y >= topY - 1e-9 && b.y >= topY - 1e-9
                    segments += a to b
                    segColors += if (onTop) lit else base
                }
            }
            SceneKind.SPHERE -> {
                val c = item.points.firstOrNull() ?: return null
                // Three rings of 16 segments give 48 line segments, all in the base color.
                for ((a, b) in sphereRings(c, Math.max(item.radiusM, 0.05))) {
                    segments += a to b
                    segColors += base
                }
            }
            SceneKind.TUBE -> {
                // Top edges lightened, right side darkened, the rest in the base color.
                for (e in tubeEdges(item.points, item.radiusM, item.closure)) {
                    segments += e.first to e.second
                    segColors += when (e.role) {
                        TubeEdgeRole.TOP -> lit
                        TubeEdgeRole.SIDE_RIGHT -> deep
                        else -> base
                    }
                }
            }
            SceneKind.PIN -> {
                // A polyline of n points yields n - 1 segments; fewer than 2 points give no mesh.
                if (item.points.size < 2) return null
                for (i in 0 until item.points.size - 1) {
                    segments += item.points[i] to item.points[i + 1]
                    segColors += base
                }
            }
        }
        // An item that produced no segments gets no mesh and is then absent from itemMeshes.
        if (segments.isEmpty()) return null
        return meshOf(segments, segColors)
    }

    // Translucent ground quad at y = 0 covering the extent.
    private fun buildGround(extent: DoubleArray): Mesh {
        // The destructuring order matches extentOf's [minX, maxX, minZ, maxZ]; the two triangles
        // share the z0 to z1 diagonal, so 6 vertices are drawn.
        val (minX, maxX, minZ, maxZ) = extent
        val x0 = minX.toFloat()
        val x1 = maxX.toFloat()
        val z0 = minZ.toFloat()
        val z1 = maxZ.toFloat()
        val y = 0f
        val positions = floatArrayOf(
            x0, y, z0, x1, y, z0, x1, y, z1, // tri 1
            x0, y, z0, x1, y, z1, x0, y, z1, // tri 2
        )
        val colors = paint(6, GROUND_RGBA)
        return Mesh(bufferOf(positions), bufferOf(colors), 6)
    }

    // North arrow from [ReferenceLayer.northArrowSegments].
    private fun buildNorth(extent: DoubleArray): Mesh? {
        val (minX, maxX, minZ, maxZ) = extent
        // An empty segment list yields null, and the arrow is then not drawn.
        val segments = ReferenceLayer.northArrowSegments(minX, maxX, minZ, maxZ)
        if (segments.isEmpty()) return null
        return meshOf(segments, List(segments.size) { NORTH_RGBA })
    }

    // Depth bands: one rectangle outline over the extent at each band Y from [depthBandYs].
    private fun buildBands(extent: DoubleArray, snapshot: List<SceneItem>): Mesh {
        // Finds the lowest y over all points of all items; found makes the first point seed the
        // minimum, whatever its sign.
        var mountMilliM = 0.0
        var found = false
        for (item in snapshot) {
            for (p in item.points) {
                if (!found || p.y < mountMilliM) {
                    mountMilliM = p.y; found = true
                }
            }
        }
        // The deepest point below zero, converted back through the vertical scale.
        val lift = VerticalScale.normalize(config.verticalScale)
        // zoneScale stays fixed at 1.0.
        val zoneScale = 1.0
        // E.g. deepest y -3 with lift 2 gives mountDisplay 1.5; a deepest y of 0 or above gives 0.
        val mountDisplay = if (found && mountMilliM < 0.0) -mountMilliM / lift else 0.0
        val ys = depthBandYs(zoneScale, mountDisplay, lift)
        val (minX, maxX, minZ, maxZ) = extent
        val segments = ArrayList<Pair<SceneSpan3, SceneSpan3>>(ys.size * 4)
        // Each band Y becomes a closed four-edge rectangle over the extent, hence capacity ys.size
        // * 4.
        for (y in ys) {
            val yf = y.toDouble()
            val p00 = SceneSpan3(minX, yf, minZ)
            val p10 = SceneSpan3(maxX, yf, minZ)
            val p11 = SceneSpan3(maxX, yf, maxZ)
            val p01 = SceneSpan3(minX, yf, maxZ)
            segments += p00 to p10
            segments += p10 to p11
            segments += p11 to p01
            segments += p01 to p00
        }
        return meshOf(segments, List(segments.size) { BAND_RGBA })
    }

    // Dashed projection lines: each segment is split into DASH_COUNT * 2 parts and every
    // other part is drawn.
    private fun buildProjections(snapshot: List<SceneItem>): Mesh? {
        // With DASH_COUNT 6 each segment is cut into 12 parts. Dash i spans t from 2i/12 to
        // (2i+1)/12, e.g. dash 0 covers 0 to 1/12, and dash 5 covers 10/12 to 11/12, leaving the
        // last twelfth next to the pipe empty.
        val segments = projectionSegments(snapshot.withoutOutlierTubes())
        if (segments.isEmpty()) return null
        val out = ArrayList<Pair<SceneSpan3, SceneSpan3>>(segments.size * DASH_COUNT)
        for ((ground, pipe) in segments) {
            for (index in 0 until DASH_COUNT) {
                val t0 = (index * 2).toDouble() / (DASH_COUNT * 2)
                val t1 = (index * 2 + 1).toDouble() / (DASH_COUNT * 2)
                out += lerp(ground, pipe, t0) to lerp(ground, pipe, t1)
            }
        }
        return meshOf(out, List(out.size) { PROJECTION_RGBA })
    }

    // Reference grid at y = 0 over the extent.
    private fun buildGrid(extent: DoubleArray): Mesh {
        // 10 divisions give 11 lines in each direction, i.e. 44 vertices or 132 floats, matching
        // the capacity. Since extentOf always returns a square with positive side, both steps are
        // positive; e.g. an extent of 0..100 gives step 10.
        val (minX, maxX, minZ, maxZ) = extent
        val divisions = GRID_DIVISIONS
        val stepX = (maxX - minX) / divisions
        val stepZ = (maxZ - minZ) / divisions
        val lines = ArrayList<Float>((divisions + 1) * 2 * 2 * 3)
        fun vertex(x: Double, z: Double) {
            lines += x.toFloat(); lines += 0f; lines += z.toFloat()
        }
        for (i in 0..divisions) {
            val x = minX + i * stepX
            vertex(x, minZ); vertex(x, maxZ)
            val z = minZ + i * stepZ
            vertex(minX, z); vertex(maxX, z)
        }
        val positions = lines.toFloatArray()
        return Mesh(bufferOf(positions), bufferOf(paint(positions.size / 3, GRID_RGBA)), positions.size / 3)
    }

    // ===== shared GL plumbing =====

    // [minX, maxX, minZ, maxZ] of a square around the bounds center, or null without
    // usable bounds. The side is 105% of the larger span plus 1 m.
    private fun SceneBounds.extentOf(): DoubleArray? {
        // E.g. width 40 and depth 20: side 40, half = 20 * 1.05 + 0.5 = 21.5, a 43 m square
        // centered on center.x/center.z. Non-finite spans or a side of zero or less give null.
        val wd = widthM
        val dd = depthM
        if (wd.isInfinite() || wd.isNaN() || dd.isInfinite() || dd.isNaN()) return null
        val side = Math.max(wd, dd)
        if (side <= 0.0) return null
        val half = side / 2.0 * 1.05 + 0.5
        val cx = center.x
        val cz = center.z
        return doubleArrayOf(cx - half, cx + half, cz - half, cz + half)
    }

    /**
     * The buffers are rewound because glVertexAttribPointer reads client-side arrays from their
     * current position. The line program must already be bound, since the stored locations belong
     * to it.
     */
    private fun drawMesh(mesh: Mesh, mode: Int) {
        GLES20.glEnableVertexAttribArray(aPosition)
        mesh.positions.position(0)
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, mesh.positions)
        GLES20.glEnableVertexAttribArray(aColor)
        mesh.colors.position(0)
        GLES20.glVertexAttribPointer(aColor, 4, GLES20.GL_FLOAT, false, 0, mesh.colors)
        GLES20.glDrawArrays(mode, 0, mesh.count)
    }

    // The 12 edges of an axis-aligned cube with half-size [h] around [c]; corner index bits
    // select the +h side per axis.
    private fun cubeEdges(c: SceneSpan3, h: Double): List<Pair<SceneSpan3, SceneSpan3>> {
        // Bit 0 of the corner index picks +h on x, bit 1 on y, bit 2 on z.
        val corners = Array(8) { i ->
            SceneSpan3(
                c.x + (if ((i and 1) == 0) -h else h),
                c.y + (if ((i and 2) == 0) -h else h),
                c.z + (if ((i and 4) == 0) -h else h),
            )
        }
        // For each corner and axis bit, j = i or bit exceeds i only when that bit was clear, so
        // each edge is added once: 24 candidates, 12 kept. E.g. i 0 with bit 1 adds edge 0–1,
        // while i 1 with bit 1 gives j 1 and is skipped.
        val edges = ArrayList<Pair<SceneSpan3, SceneSpan3>>(12)
        for (i in 0 until 8) {
            val bits = intArrayOf(1, 2, 4)
            for (bit in bits) {
                val j = bit or i
                if (j > i) edges += corners[i] to corners[j]
            }
        }
        return edges
    }

    // Three great circles (XY, XZ, YZ planes) of radius [r] around [c].
    private fun sphereRings(c: SceneSpan3, r: Double): List<Pair<SceneSpan3, SceneSpan3>> {
        // Each step covers 2π/16, i.e. 22.5°; the last segment ends at 2π, which closes every
        // ring.
        val rings = ArrayList<Pair<SceneSpan3, SceneSpan3>>(SPHERE_RING_SEGMENTS * 3)
        for (i in 0 until SPHERE_RING_SEGMENTS) {
            val a0 = i * (2.0 * Math.PI) / SPHERE_RING_SEGMENTS
            val a1 = (i + 1) * (2.0 * Math.PI) / SPHERE_RING_SEGMENTS
            val c0 = Math.cos(a0) * r
            val s0 = Math.sin(a0) * r
            val c1 = Math.cos(a1) * r
            val s1 = Math.sin(a1) * r
            rings += SceneSpan3(c.x + c0, c.y + s0, c.z) to SceneSpan3(c.x + c1, c.y + s1, c.z)
            rings += SceneSpan3(c.x + c0, c.y, c.z + s0) to SceneSpan3(c.x + c1, c.y, c.z + s1)
            rings += SceneSpan3(c.x, c.y + c0, c.z + s0) to SceneSpan3(c.x, c.y + c1, c.z + s1)
        }
        return rings
    }

    /**
     * A no-op until the view installs requestRender.
     */
    private fun requestRedraw() {
        requestRender?.invoke()
    }

    private companion object {
        /**
         * GRID_DIVISIONS sets the cells per grid side, SPHERE_RING_SEGMENTS the segments per
         * sphere ring, and DASH_COUNT the dashes per projection line.
         */
        const val GRID_DIVISIONS = 10
        const val SPHERE_RING_SEGMENTS = 16
        const val DASH_COUNT = 6

        /**
         * Repacks ARGB into GL's RGBA order with alpha last, each byte divided by 255, e.g. 0x80
         * (128) becomes about 0.502.
         */
        fun rgbaOf(argb: Int) = floatArrayOf(
            ((argb ushr 16) and 0xFF) / 255f, ((argb ushr 8) and 0xFF) / 255f,
            (argb and 0xFF) / 255f, ((argb ushr 24) and 0xFF) / 255f,
        )

        /** Mix factor toward white for lightened edges. */
        const val PREVIEW_HIGHLIGHT_MIX = 0.4f

        /** Color fraction kept on darkened tube side edges. */
        const val PREVIEW_SIDE_KEEP = 0.65f

        /** Line width for unselected items. */
        const val NON_TUBE_LINE_WIDTH_PX = 1.5f

        /** Line width for the selected item. */
        const val SELECTED_LINE_WIDTH_PX = 4f

        /** Frame interval between periodic terrain diagnostics. */
        const val TERRAIN_DIAG_FRAME_INTERVAL = 60L

        /**
         * uSelected is only ever set to 0 or 1, so mix yields either the vertex color or the
         * highlight color in full.
         */
        const val VERTEX_SHADER = """
            attribute vec3 aPosition;
            attribute vec4 aColor;
            uniform mat4 uMvp;
            uniform float uSelected;
            uniform vec4 uHighlight;
            varying vec4 vColor;
            void main() {
                gl_Position = uMvp * vec4(aPosition, 1.0);
                vColor = mix(aColor, uHighlight, uSelected);
            }
        """

        /**
         * The global uAlpha scales each vertex's alpha, so per-color transparency and the opacity
         * setting combine.
         */
        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform float uAlpha;
            varying vec4 vColor;
            void main() {
                gl_FragColor = vec4(vColor.rgb, vColor.a * uAlpha);
            }
        """

        /** Blends the color toward white by [amount], keeping its alpha. */
        fun lightenRgba(argb: Int, amount: Float = PREVIEW_HIGHLIGHT_MIX): FloatArray {
            // Each channel becomes c * (1 - amount) + amount, e.g. 0.5 with amount 0.4 gives 0.5 *
            // 0.6 + 0.4 = 0.7.
            val keep = 1f - amount
            return floatArrayOf(
                ((argb ushr 16) and 0xFF) / 255f * keep + amount,
                ((argb ushr 8) and 0xFF) / 255f * keep + amount,
                (argb and 0xFF) / 255f * keep + amount,
                ((argb ushr 24) and 0xFF) / 255f,
            )
        }

        /** Scales the color channels by [keep], keeping its alpha. */
        fun darkenRgba(argb: Int, keep: Float = PREVIEW_SIDE_KEEP) = floatArrayOf(
            ((argb ushr 16) and 0xFF) / 255f * keep,
            ((argb ushr 8) and 0xFF) / 255f * keep,
            (argb and 0xFF) / 255f * keep,
            ((argb ushr 24) and 0xFF) / 255f,
        )

        /** Linear interpolation between two points. */
        fun lerp(a: SceneSpan3, b: SceneSpan3, t: Double) = SceneSpan3(
            a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t,
        )

        /** One RGBA color repeated for [count] vertices. */
        fun paint(count: Int, rgba: FloatArray): FloatArray {
            // Fills count vertices with the same RGBA, e.g. count 6 gives 24 floats.
            val out = FloatArray(count * 4)
            for (i in 0 until count) {
                out[i * 4] = rgba[0]; out[i * 4 + 1] = rgba[1]
                out[i * 4 + 2] = rgba[2]; out[i * 4 + 3] = rgba[3]
            }
            return out
        }

        /**
         * The hex constants are packed ARGB converted once through rgbaOf; BAND_RGBA and
         * PROJECTION_RGBA are given directly as RGBA floats.
         */
        val GRID_RGBA = rgbaOf(0xE6C3D2DD.toInt())
        val GROUND_RGBA = rgbaOf(0x6BCFDDE7)
        val NORTH_RGBA = rgbaOf(0xE6D32F2F.toInt())
        val BAND_RGBA = floatArrayOf(0.36f, 0.58f, 0.72f, 0.22f)
        val PROJECTION_RGBA = 0.62f.let { floatArrayOf(it, 0.70f, 0.78f, 0.55f) }
        /**
         * Locale.ROOT keeps the decimal point as '.' in the log whatever the device locale.
         */
        fun fmt1(v: Double) = String.format(Locale.ROOT, "%.1f", v)
        fun fmt2(v: Double) = String.format(Locale.ROOT, "%.2f", v)

        /**
         * Matrices are column-major like GL's (passed with transpose false): out[col*4+row] sums
         * a[row,k] * b[k,col], so the result is a × b.
         */
        fun multiply(a: FloatArray, b: FloatArray): FloatArray {
            val out = FloatArray(16)
            for (col in 0 until 4) {
                for (row in 0 until 4) {
                    var sum = 0f
                    for (k in 0 until 4) sum += a[k * 4 + row] * b[col * 4 + k]
                    out[col * 4 + row] = sum
                }
            }
            return out
        }

        /**
         * GL client-side vertex arrays need direct buffers in native byte order; the position is
         * reset to 0 after filling.
         */
        fun bufferOf(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(values); position(0) }

        /**
         * Each segment adds 6 position floats and 8 color floats, and both endpoints get that
         * segment's color. colors must have an entry for every segment index. E.g. 12 cube edges
         * give 24 vertices and 72 position floats.
         */
        fun meshOf(
            segs: List<Pair<SceneSpan3, SceneSpan3>>,
            colors: List<FloatArray>,
        ): Mesh {
            val pos = FloatArray(segs.size * 6)
            val col = FloatArray(segs.size * 8)
            var p = 0
            var c = 0
            segs.forEachIndexed { i, seg ->
                val (a, b) = seg
                pos[p++] = a.x.toFloat(); pos[p++] = a.y.toFloat(); pos[p++] = a.z.toFloat()
                pos[p++] = b.x.toFloat(); pos[p++] = b.y.toFloat(); pos[p++] = b.z.toFloat()
                val color = colors[i]
                repeat(2) {
                    col[c++] = color[0]; col[c++] = color[1]; col[c++] = color[2]; col[c++] = color[3]
                }
            }
            return Mesh(bufferOf(pos), bufferOf(col), segs.size * 2)
        }

        /**
         * Returns 0 if either shader fails to compile or the program fails to link; callers treat
         * 0 as no program.
         */
        fun buildProgram(): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER) ?: return 0
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER) ?: return 0
            return GLES20.glCreateProgram().also { program ->
                GLES20.glAttachShader(program, vs)
                GLES20.glAttachShader(program, fs)
                GLES20.glLinkProgram(program)
                val status = IntArray(1)
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
                // The shaders are deleted once linking is done; the program keeps what it needs.
                GLES20.glDeleteShader(vs)
                GLES20.glDeleteShader(fs)
                // The return inside the inline also lambda leaves buildProgram itself, so a failed
                // link yields 0, not the deleted handle.
                if (status[0] == 0) {
                    GLES20.glDeleteProgram(program)
                    return 0
                }
            }
        }

        /**
         * Returns null, after deleting the shader, when compilation fails; buildProgram then gives
         * up.
         */
        private fun compile(type: Int, source: String): Int? {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                GLES20.glDeleteShader(shader)
                return null
            }
            return shader
        }
    }
}
