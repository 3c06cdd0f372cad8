/*
 * Draws basemap image tiles from the S2_IMAGERY source on the ground plane of a 3D scene, inside a
 * GLES2 render loop. Each onFrame call clips the camera's visible ground rectangle to the scene
 * bounds and picks a zoom. It then plans the tile list, starts background loads for missing tiles,
 * uploads finished bitmaps as textures, prunes the rest, and draws one textured quad per tile.
 * Loader coroutines and the GL thread share the bitmap, in-flight and failed sets under one lock,
 * while texture names and shader handles belong to the GL thread alone. Every finished load calls
 * requestRender so a later frame can upload it.
 */
package com.galvevan.core.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.domain.geo.TileId
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.map.BasemapSources
import com.galvevan.core.map.BasemapTilePlanner
import com.galvevan.core.map.RasterTileLoader
import com.galvevan.core.map.SceneGeoFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * GL-thread ground basemap channel: plans the visible S2 imagery tiles from
 * the camera, loads them in the background (at most MAX_CONCURRENT in flight),
 * uploads them as GLES textures on the GL thread and draws them as ground
 * quads. Progress is published as a GroundBasemapState flow.
 */
public class GroundBasemapChannel(
    private val requestRender: () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Replaced as a whole on each publish, so collectors see only the latest counts.
     */
    private val _state = MutableStateFlow(GroundBasemapState())
    public val state: StateFlow<GroundBasemapState> = _state.asStateFlow()

    @Volatile private var enabled = false
    @Volatile private var loader: RasterTileLoader? = null
    @Volatile private var frame: SceneGeoFrame = SceneGeoFrame.absoluteMeters(DefaultGeoBridge())
    @Volatile private var sceneBounds: SceneBounds? = null
    /**
     * Guards bitmaps, inflight, failedSet and failedCount, which load coroutines and the GL thread
     * both change.
     */
    private val lock = Any()
    /**
     * Decoded tiles, filled by load coroutines and trimmed to the needed set in pruneTextures. A
     * tile present here is never loaded again.
     */
    private val bitmaps = LinkedHashMap<TileId, Bitmap>()
    /**
     * Tiles with a load running, counted against MAX_CONCURRENT.
     */
    private val inflight = HashSet<TileId>()
    /**
     * Tiles whose load threw or returned null. scheduleLoads skips them until retry clears the
     * set, so a bad tile is not fetched again every frame.
     */
    private val failedSet = HashSet<TileId>()
    /**
     * Counts every failed attempt for the state flow and is reset only by retry.
     */
    private var failedCount = 0

    // GL-thread state (touched only inside the GL callbacks).
    private var program = 0
    /**
     * Stays -1 until onSurfaceCreated resolves it from a linked program.
     */
    private var aPosition = -1
    private var aTexCoord = -1
    private var uMvp = -1
    private var uTexture = -1
    private val textures = LinkedHashMap<TileId, Int>() // insertion order: oldest evicted first
    /**
     * drawQuads clears and refills this buffer for each tile, so each draw reads only the first 18
     * floats.
     */
    private val posBuffer: FloatBuffer = newFloatBuffer(MAX_TEXTURES * 6 * 3)
    private val texBuffer: FloatBuffer = newFloatBuffer(MAX_TEXTURES * 6 * 2)
    /**
     * UVs follow the vertex order 0-1-2, 0-2-3 in drawQuads: corner 0 gets (0,0), 1 gets (1,0), 2
     * gets (1,1) and 3 gets (0,1).
     */
    private val quadTexCoords = floatArrayOf(
        0f, 0f, 1f, 0f, 1f, 1f,
        0f, 0f, 1f, 1f, 0f, 1f,
    )
    /**
     * Key of the last logged frame, so logFrame writes only when it changes.
     */
    private var lastDiagKey: String? = null

    /** The layer toggle — false never schedules a fetch or draws. */
    public fun setEnabled(value: Boolean) {
        // Only a real change requests a redraw.
        if (enabled != value) {
            enabled = value
            requestRender()
        }
    }

    /** Tile source (null = unconfigured → no work at all). */
    public fun setLoader(value: RasterTileLoader?) {
        // Already loaded bitmaps and running loads are kept; a null loader makes onFrame return
        // early.
        loader = value
        requestRender()
    }

    /** Where scene meters sit geographically. */
    public fun setFrame(value: SceneGeoFrame) {
        // No redraw is requested here; the new frame takes effect on the next onFrame.
        frame = value
    }

    /** The loaded scene's bounds. Draws are clipped to this coverage. */
    public fun setSceneBounds(value: SceneBounds?) {
        sceneBounds = value
    }

    /** Clears failed tiles so they are fetched again. */
    public fun retry() {
        synchronized(lock) {
            failedSet.clear()
            failedCount = 0
        }
        // The next frame's scheduleLoads can then pick up the cleared tiles.
        requestRender()
    }

    public fun close() {
        // Cancels running load coroutines; GL textures are not deleted here, because that needs
        // the GL thread.
        scope.cancel()
    }

    // ── GL-thread lifecycle ──

    public fun onSurfaceCreated() {
        // 0 means compile or link failed, and onFrame then draws nothing.
        program = buildProgram()
        if (program != 0) {
            aPosition = GLES20.glGetAttribLocation(program, "aPosition")
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uTexture = GLES20.glGetUniformLocation(program, "uTexture")
        }
        // The previous context's texture names are gone — point fresh ones at
        // the same (already fetched) bitmaps. Bitmaps live across surfaces.
        textures.clear()
    }

    /**
     * GL thread: plans, loads, uploads and draws the visible tiles with the
     * given view-projection. Returns true when at least one tile quad was
     * submitted (a basemap actually painted).
     */
    public fun onFrame(
        camera: PreviewCamera,
        viewportW: Int,
        viewportH: Int,
        mvp: FloatArray,
    ): Boolean {
        // When textures exist, pruning against an empty set deletes them all and also empties
        // bitmaps, so a later frame must fetch everything again.
        if (!enabled || program == 0 || loader == null || viewportW <= 0 || viewportH <= 0) {
            if (textures.isNotEmpty()) pruneTextures(emptySet())
            publish(tiles = 0, loaded = 0)
            return false
        }

        // The visible ground rect, clipped to the scene's XZ coverage: draw
        // nothing at all when the view misses the scene.
        val visibleRaw = GroundBasemapGeometry.visibleSceneRect(
            camera, viewportW.toDouble(), viewportH.toDouble(),
        )
        // Used only to tell the two log reasons apart; null means no scene bounds were set.
        val coverage = sceneBounds?.let { GroundBasemapGeometry.coverageRect(it) }
        val rect = GroundBasemapGeometry.clipToCoverage(visibleRaw, sceneBounds)
        if (rect == null) {
            if (textures.isNotEmpty()) pruneTextures(emptySet())
            BasemapDiagnostics.log(
                (if (coverage == null) "no-scene-coverage" else "no-coverage") +
                    " visible=[${fmtRect(visibleRaw)}]"
            )
            publish(tiles = 0, loaded = 0)
            return false
        }
        // The center latitude drives zoom choice. A frame that cannot convert the point draws
        // nothing but keeps its textures.
        val center = frame.sceneToWgs84(rect.centerX(), rect.centerZ())
        if (center == null) {
            publish(tiles = 0, loaded = 0)
            return false
        }
        // Example: a 1080 px viewport over a rect 540 m wide gives 2.0 px per meter. The 1 m floor
        // avoids dividing by zero.
        val pxPerMeter = viewportW.toDouble() / rect.widthM.coerceAtLeast(1.0)
        val wantedZoom = BasemapTilePlanner.chooseZoom(
            center.latDeg, pxPerMeter, BasemapSources.info(BasemapSource.S2_IMAGERY),
        )
        // Screen budget adapts zoom, but the batch stays bounded by MAX_TILES.
        val zoom = GroundBasemapGeometry.zoomWithinBudget(frame, rect, wantedZoom, MAX_TILES)
        // The order of this list sets both load priority and draw order.
        val needed = GroundBasemapGeometry.planVisibleTiles(frame, rect, zoom, MAX_TILES)
        val neededSet = needed.toHashSet()

        // Upload runs before pruning and drawing. After the needed-set prune every texture is a
        // needed tile, and MAX_TILES (48) is below MAX_TEXTURES (64), so the eviction loop never
        // removes one of them here.
        scheduleLoads(needed, neededSet)
        uploadMissing(neededSet)
        pruneTextures(neededSet)
        logFrame(camera, visibleRaw, rect, pxPerMeter, wantedZoom, zoom, needed)

        // Tiles still loading are skipped, so part of the set can be drawn, and the result is
        // false while nothing has arrived yet.
        val drawn = drawQuads(mvp, needed)
        publish(tiles = needed.size, loaded = textures.size)
        return drawn
    }

    // ── diagnostics ──

    private fun logFrame(
        camera: PreviewCamera,
        visibleRaw: BasemapTilePlanner.SceneRect,
        rect: BasemapTilePlanner.SceneRect,
        pxPerMeter: Double,
        wantedZoom: Int,
        zoom: Int,
        needed: List<TileId>,
    ) {
        // Returns before building any strings when diagnostics are off.
        if (!BasemapDiagnostics.enabled) return
        val center = frame.sceneToWgs84(rect.centerX(), rect.centerZ())
        // Log only when the meaningful state changes, not every frame.
        val key =
            "$zoom|${needed.size}|${textures.size}|${rect.widthM}|$pxPerMeter|" +
                "${visibleRaw.widthM}|${camera.distanceM}"
        if (key == lastDiagKey) return
        lastDiagKey = key
        BasemapDiagnostics.log(
            "onFrame rect=${fmtRect(rect)} widthM=${round1(rect.widthM)} " +
                "visibleWidthM=${round1(visibleRaw.widthM)} pxPerMeter=${round4(pxPerMeter)} " +
                "wantedZoom=$wantedZoom zoom=$zoom needed=${needed.size} " +
                "textures=${textures.size} camDistM=${round1(camera.distanceM)} " +
                "frameOrigin=${fmtGeo(frame.origin())} rectCenterGeo=${fmtGeo(center)}",
        )
        // Only the first two tiles' corners are logged, to keep the output short.
        for (tile in needed.take(2)) {
            val quad = GroundBasemapGeometry.tileQuad(frame, tile).joinToString(" ") {
                "(${round1(it.x)},${round1(it.z)})"
            }
            BasemapDiagnostics.log("  tile z=${tile.z} x=${tile.x} y=${tile.y} quad=$quad")
        }
    }

    private fun uploadLog(tile: TileId, bmp: Bitmap) {
        BasemapDiagnostics.log(
            "upload z=${tile.z} x=${tile.x} y=${tile.y} size=${bmp.width}x${bmp.height}",
        )
    }

    private fun fmtRect(r: BasemapTilePlanner.SceneRect) =
        "(${round1(r.minX)},${round1(r.minZ)})-(${round1(r.maxX)},${round1(r.maxZ)})"

    private fun fmtGeo(p: GeoPoint?) =
        if (p == null) "null" else "(${round6(p.latDeg)},${round6(p.lonDeg)})"

    /**
     * Locale.ROOT keeps a dot as the decimal separator on every device locale.
     */
    private fun round1(v: Double) = String.format(Locale.ROOT, "%.1f", v)
    private fun round4(v: Double) = String.format(Locale.ROOT, "%.4f", v)
    private fun round6(v: Double) = String.format(Locale.ROOT, "%.6f", v)

    /** Launch decodes (≤ MAX_CONCURRENT in flight) for missing needed tiles. */
    private fun scheduleLoads(ordered: List<TileId>, neededSet: Set<TileId>) {
        // Read once, so every coroutine launched below uses this loader even if setLoader runs
        // meanwhile.
        val l = loader ?: return
        val slots: List<TileId>
        synchronized(lock) {
            // Example: with 3 loads running, one slot is free, so only the first qualifying tile
            // in needed order starts.
            val free = MAX_CONCURRENT - inflight.size
            if (free <= 0) return
            slots = ordered.asSequence()
                .filter {
                    it in neededSet && it !in bitmaps &&
                        it !in inflight && it !in failedSet
                }
                .take(free)
                .toList()
            // Marked in-flight under the lock before launching, so a frame that runs before the
            // coroutine starts does not schedule the same tile again.
            inflight += slots
        }
        for (tile in slots) {
            scope.launch {
                val bitmap = try {
                    l.loadRaster(BasemapSource.S2_IMAGERY, tile)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Exception) {
                    null
                }
                synchronized(lock) {
                    inflight.remove(tile)
                    if (bitmap != null) {
                        // Stored even if the tile is no longer needed; the next frame's prune
                        // drops it.
                        bitmaps[tile] = bitmap
                    } else {
                        failedSet += tile
                        failedCount++
                    }
                }
                // Wakes the renderer so the bitmap is uploaded or the failure is published.
                requestRender()
            }
        }
    }

    /** GL thread: upload decoded bitmaps into textures (only needed tiles). */
    private fun uploadMissing(neededSet: Set<TileId>) {
        // Copies the entries under the lock, so GL uploads run without holding it while loaders
        // add tiles.
        val snapshot = synchronized(lock) { ArrayList(bitmaps.entries) }
        val ids = IntArray(1)
        for ((tile, bitmap) in snapshot) {
            if (tile !in neededSet || tile in textures || bitmap.isRecycled) continue
            GLES20.glGenTextures(1, ids, 0)
            val tex = ids[0]
            // Name 0 means no texture was created; the tile stays without a texture and is tried
            // again next frame.
            if (tex == 0) continue
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            val pot = isPowerOfTwo(bitmap.width) && isPowerOfTwo(bitmap.height)
            if (pot) {
                // Power-of-two tiles: trilinear minification with mipmaps.
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_LINEAR,
                )
            } else {
                // NPOT guard: GLES2 has no mipmaps for non-power-of-two
                // textures — linear minification only (still drawn).
                GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR,
                )
            }
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            // Clamping stops linear filtering from sampling the opposite edge, which would show
            // seams between neighbouring tiles.
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            // Mipmaps are built from level 0, so this must follow texImage2D.
            if (pot) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
            // The bitmap stays in bitmaps after upload, so a new GL context can upload it again
            // without another fetch.
            textures[tile] = tex
            uploadLog(tile, bitmap)
        }
    }

    /** GL thread: delete textures not needed this frame, evict the oldest
     *  beyond MAX_TEXTURES, and drop decoded bitmaps no longer needed. */
    private fun pruneTextures(neededSet: Set<TileId>) {
        // An explicit iterator lets entries be removed while walking the map.
        val it = textures.entries.iterator()
        while (it.hasNext()) {
            val (tile, tex) = it.next()
            if (tile !in neededSet) {
                GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
                it.remove()
            }
        }
        // Oldest insertion goes first: with 70 textures, the first 6 inserted are deleted.
        while (textures.size > MAX_TEXTURES) {
            val (tile, tex) = textures.entries.firstOrNull() ?: break
            GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
            textures.remove(tile)
        }
        // Bitmaps outside the needed set are only dropped from the map and would be fetched again
        // if needed later.
        synchronized(lock) { bitmaps.keys.retainAll(neededSet) }
    }

    private fun drawQuads(mvp: FloatArray, needed: List<TileId>): Boolean {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        // Sampler unit 0 matches the GL_TEXTURE0 unit activated next.
        GLES20.glUniform1i(uTexture, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Ground imagery does not write depth.
        GLES20.glDepthMask(false)
        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        // Texture coordinates are the same for every tile, so they are written once per frame.
        texBuffer.position(0)
        texBuffer.put(quadTexCoords)
        texBuffer.position(0)
        var drewAny = false
        for (tile in needed) {
            val tex = textures[tile] ?: continue
            val quad = GroundBasemapGeometry.tileQuad(frame, tile)
            // Two triangles need four corners; shorter quads are skipped and do not count as
            // drawn.
            if (quad.size < 4) continue
            drewAny = true
            posBuffer.clear()
            // Split into two triangles: 0-1-2, 0-2-3.
            putVertex(quad, 0); putVertex(quad, 1); putVertex(quad, 2)
            putVertex(quad, 0); putVertex(quad, 2); putVertex(quad, 3)
            posBuffer.position(0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            // The pointer goes to a client-side buffer that is read at draw time, so posBuffer
            // must not change before glDrawArrays.
            GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, posBuffer)
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        }
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aTexCoord)
        // Restores depth writes for the passes that follow.
        GLES20.glDepthMask(true)
        return drewAny
    }

    /**
     * Writes one corner's x, y and z, narrowing the scene doubles to floats.
     */
    private fun putVertex(quad: List<SceneSpan3>, index: Int) {
        val v = quad[index]
        posBuffer.put(v.x.toFloat())
        posBuffer.put(v.y.toFloat())
        posBuffer.put(v.z.toFloat())
    }

    private fun publish(tiles: Int, loaded: Int) {
        // Read together under the lock; loading is true while any fetch is running.
        val (loading, failed) = synchronized(lock) { (inflight.isNotEmpty()) to failedCount }
        _state.value = GroundBasemapState(enabled, loading, tiles, loaded, failed)
    }

    private companion object {
        const val MAX_TILES = 48 // per frame quad plan
        const val MAX_CONCURRENT = 4 // background decodes
        const val MAX_TEXTURES = 64 // resident GL textures

        /**
         * Direct native-order storage, as GLES client-side vertex arrays need, at 4 bytes per
         * float.
         */
        fun newFloatBuffer(floats: Int): FloatBuffer =
            ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

        const val VERTEX_SHADER = """
            attribute vec3 aPosition;
            attribute vec2 aTexCoord;
            uniform mat4 uMvp;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = uMvp * vec4(aPosition, 1.0);
                vTexCoord = aTexCoord;
            }
        """

        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """

        /**
         * Returns 0 on any compile or link failure. The shaders are deleted right after linking,
         * since the linked program no longer needs them as separate objects.
         */
        fun buildProgram(): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER) ?: return 0
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER) ?: return 0
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            if (status[0] == 0) {
                GLES20.glDeleteProgram(program)
                return 0
            }
            return program
        }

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

        /**
         * Example: 256 and 255 is 0, so true; 300 and 299 is nonzero, so false. n > 0 excludes 0.
         */
        fun isPowerOfTwo(n: Int): Boolean = n > 0 && (n and (n - 1)) == 0
    }
}
