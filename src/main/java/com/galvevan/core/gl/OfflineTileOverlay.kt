package com.galvevan.core.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.tiles.LatLon
import com.galvevan.core.domain.tiles.SelectedTile
import com.galvevan.core.domain.tiles.TileCache
import com.galvevan.core.domain.tiles.TileIndex
import com.galvevan.core.domain.tiles.TileKey
import com.galvevan.core.domain.tiles.TileSelector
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Offline basemap tiles draped over the terrain surface.
 *
 * Threading contract:
 *  - Tile index loading and bitmap decoding run on [scope] (no GL).
 *  - Decoded bitmaps are uploaded in [uploadPending] ON the GL thread
 *    (where [onFrame] is called), the only place GL calls are made.
 *
 * Each tile is drawn as a mesh of [TILE_SUBDIVISIONS]² quads: every vertex
 * is projected through [SceneGeoFrame.wgs84ToScene] and lifted to the
 * ground height reported by the caller, so the tile follows the surface.
 */
class OfflineTileOverlay(
    private val requestRender: () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Master switch, defaulting on. Toggling only triggers a re-render —
     * [onFrame] already skips drawing when this is false, so it never needs
     * to recreate the GL program.
     */
    @Volatile var enabled: Boolean = true
        set(value) {
            // Setting the same value again returns here, so no redundant re-render is requested.
            if (field == value) return
            field = value
            requestRender()
        }

    /**
     * Swapping the source drops every resource keyed to the previous one and
     * loads the new tile index in the background; an index load that finishes
     * after a newer source was set is discarded.
     */
    @Volatile var source: AssetTileSource? = null
        set(value) {
            // The order matters here. Clearing index first makes onFrame return false at once.
            // Bumping sourceVersion and capturing it in v lets the loader coroutine below tell
            // whether a newer source was assigned while it ran.
            field = value
            index = null
            sourceVersion++
            val v = sourceVersion
            // This setter may run off the GL thread, so textures are only flagged here. The next
            // onFrame deletes every texture id and clears the meshes on the GL thread.
            texturesDirty = true
            meshesDirty = true
            // Tile keys from the old source are forgotten here. Keys that were loading or had
            // failed before can therefore be requested again from the new source.
            synchronized(lock) {
                loading.clear()
                failed.clear()
                // Drop fully-decoded-but-not-yet-uploaded bitmaps (old
                // generation) rather than upload them against an empty
                // cache the instant GL next runs.
                for (bmp in pending.values) {
                    if (!bmp.isRecycled) {
                        bmp.recycle()
                    }
                }
                pending.clear()
            }
            // With no source, index stays null and onFrame draws nothing. The render request lets
            // the overlay disappear on the next frame.
            if (value == null) {
                requestRender()
                return
            }
            scope.launch {
                // Any failure in loadIndex becomes a null index, which is logged as a fallback.
                // Cancellation is rethrown so the coroutine still ends normally when the scope is
                // cancelled.
                val loaded = try {
                    value.loadIndex()
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    null
                }
                // The result is kept only if no newer source was set and the scope is still alive.
                // Otherwise the index of a replaced source would overwrite the current one.
                if (v != sourceVersion || !isActive) return@launch
                index = loaded
                BasemapDiagnostics.log(
                    if (loaded == null) "tile index unavailable: fallback to basemap"
                    else "tile index loaded: z=${loaded.z} count=${loaded.count} format=${loaded.format}",
                )
                requestRender()
            }
        }

    /**
     * Assigning a new [SceneGeoFrame] marks every cached mesh dirty for
     * rebuild on the next [onFrame].
     */
    @Volatile var frame: SceneGeoFrame = SceneGeoFrame.absoluteMeters(DefaultGeoBridge())
        set(value) {
            // Only meshes depend on the frame, because their vertices come from wgs84ToScene.
            // Uploaded textures stay valid and are kept.
            field = value
            meshesDirty = true
            requestRender()
        }

    /**
     * Vertical scale applied to the tile surface offset. Non-finite or
     * non-positive values fall back to 1.0. Also marks meshes dirty: a
     * scale change shifts every vertex's height (baked at build time,
     * like [frame]).
     */
    @Volatile var verticalScale: Double = 1.0
        set(value) {
            // Example: assigning -2.0, 0.0 or NaN stores 1.0. Because the equality check uses the
            // sanitized value, assigning 0.0 while the scale is already 1.0 changes nothing and
            // requests no render.
            val sanitized = if (value.isFinite() && value > 0.0) value else 1.0
            if (field == sanitized) return
            field = sanitized
            meshesDirty = true
            requestRender()
        }

    /**
     * Re-arm tiles that previously failed to decode or upload, so they are
     * requested again on the next frame.
     */
    fun retry() {
        // Only the failed set is cleared. Keys still in loading or pending stay there, so
        // requestMissing does not duplicate them.
        synchronized(lock) { failed.clear() }
        requestRender()
    }

    /**
     * Forget every cached per-tile mesh. Next [onFrame] rebuilds whichever ones
     * are actually requested.
     */
    fun invalidateMeshes() {
        // Only a flag is set here. The actual clearing happens on the GL thread at the start of
        // the next onFrame.
        meshesDirty = true
        requestRender()
    }

    /**
     * Permanently retire this overlay: cancel any in-flight work and drop
     * every bitmap not yet uploaded. Uploaded GL textures are not touched
     * here, since this may run off the GL thread.
     */
    fun close() {
        // After cancellation, a decode coroutine that reaches its isActive check recycles its
        // bitmap instead of queueing it. Bitmaps already queued are recycled below.
        scope.cancel()
        synchronized(lock) {
            for (bmp in pending.values) {
                if (!bmp.isRecycled) bmp.recycle()
            }
            pending.clear()
            loading.clear()
        }
    }

    // --- GL state (GL thread only) ---
    private var program = 0
    /**
     * These stay -1 until onSurfaceCreated builds a program and looks up the locations.
     */
    private var aPosition = -1
    private var aTexCoord = -1
    private var uMvp = -1
    private var uTexture = -1

    /**
     * Written by the loader coroutine and read on the GL thread. While it is null, onFrame returns
     * false before touching any GL state.
     */
    @Volatile private var index: TileIndex? = null
    @Volatile private var sourceVersion = 0
    @Volatile private var texturesDirty = false
    @Volatile private var meshesDirty = false
    /**
     * Guards loading, pending and failed. These three sets are shared between the GL thread and
     * the decode coroutines running on scope.
     */
    internal val lock = Any()
    /** Tiles currently handed to a decode coroutine (de-duplicates requests). */
    internal val loading = HashSet<TileKey>()
    /** Decoded bitmaps waiting for the next GL-thread upload. */
    internal val pending = LinkedHashMap<TileKey, Bitmap>()
    /**
     * Rebuilt every frame from the selection. It holds each selected tile's distance, which
     * uploadTexture uses to rank textures for eviction.
     */
    private var desiredDistance: Map<TileKey, Double> = emptyMap()
    /**
     * Tiles whose decode/upload failed once; never re-requested
     * automatically ([retry] is the one explicit way back in).
     */
    internal val failed = HashSet<TileKey>()
    /**
     * Maps tile keys to GL texture ids. Ids returned by putEvictingFarthest are deleted in
     * uploadTexture, and the whole cache is emptied through dropAllTextures.
     */
    private val textures = TileCache<TileKey, Int>(96)
    /**
     * Meshes own only direct CPU buffers, not GL objects, so clearing the map is enough to release
     * them.
     */
    private val meshes = HashMap<TileKey, TileMesh>()
    /**
     * Passed to TileSelector.select as enabled and replaced by the result each frame. The
     * selector's decision therefore carries over from one frame to the next.
     */
    private var tilesActive = false

    private var frameCounter = 0L
    private var lastLoggedEnabled: Boolean? = null
    /**
     * Only updated when a log line is written, so it reflects the drew value of the last logged
     * frame.
     */
    private var lastDrawn = 0

    /**
     * Must run on the GL thread before onFrame. If the shaders fail to build, program stays 0 and
     * onFrame returns false on every frame.
     */
    fun onSurfaceCreated() {
        // Rebuild everything GL-owned against the (possibly new) context.
        program = buildProgram()
        if (program != 0) {
            aPosition = GLES20.glGetAttribLocation(program, "aPosition")
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uTexture = GLES20.glGetUniformLocation(program, "uTexture")
        }
        textures.clear() // old ids came from a dead context
        meshes.clear()
        // Both caches are already empty here, so a pending dirty flag would only repeat the work.
        meshesDirty = false
        texturesDirty = false
        desiredDistance = emptyMap()
    }

    /**
     * GL thread. Returns true if any tile was drawn.
     *
     * Draws nothing until the tile index is loaded, or when [terrainBounds]
     * is null.
     */
    fun onFrame(
        camera: PreviewCamera,
        viewportW: Int,
        viewportH: Int,
        mvp: FloatArray,
        terrainBounds: SceneBounds?,
        groundYAt: (Double, Double) -> Double?,
    ): Boolean {
        val idx = index ?: return false
        if (terrainBounds == null) return false
        // When disabled, cached tiles are kept and simply none are drawn.
        if (!enabled || program == 0 || viewportW <= 0 || viewportH <= 0) return false

        // A source change (texturesDirty) takes precedence and drops textures and meshes together.
        // A frame, scale or explicit invalidation only clears meshes, and uploaded textures are
        // reused.
        if (texturesDirty) {
            dropAllTextures()
            textures.clear()
            meshes.clear()
            meshesDirty = false
            texturesDirty = false
        } else if (meshesDirty) {
            meshes.clear()
            meshesDirty = false
        }

        // Selection uses the centre height of terrainBounds as one flat ground level. Per-vertex
        // heights come from groundYAt only when meshes are built.
        val sel = TileSelector.select(
            camera = camera,
            viewportWidthPx = viewportW,
            viewportHeightPx = viewportH,
            terrainBounds = terrainBounds,
            groundY = terrainBounds.center.y,
            index = idx,
            sceneToGeo = { x, z -> frame.sceneToWgs84(x, z)?.let { LatLon(it.latDeg, it.lonDeg) } },
            geoToScene = { p -> frame.wgs84ToScene(p.latDeg, p.lonDeg) },
            wasActive = tilesActive,
        )
        tilesActive = sel.enabled

        // Updated before uploadPending, so any eviction during upload ranks textures by this
        // frame's distances. Keys not selected this frame get no entry.
        desiredDistance = sel.tiles.associate { TileKey(it.x, it.y) to it.distanceM }

        // Uploads run even when no tile is selected, so decoded bitmaps do not stay queued in
        // pending.
        uploadPending()

        if (sel.tiles.isEmpty()) {
            logState(sel.enabled, sel.groundResolutionMpp, sel.tiles.size, 0)
            return false
        }

        // Runs after uploadPending, so tiles uploaded this frame are found in textures and are not
        // decoded again.
        requestMissing(sel.tiles, idx)
        val drew = draw(sel.tiles, mvp, groundYAt)
        logState(sel.enabled, sel.groundResolutionMpp, sel.tiles.size, if (drew) 1 else 0)
        return drew
    }

    private fun logState(enabled: Boolean, mpp: Double, visible: Int, drew: Int) {
        // Example with an interval of 60: frames 60, 120, 180 and so on log their state. A frame
        // whose enabled value differs from the last one logs at once, and so does the very first
        // frame.
        frameCounter++
        val changed = lastLoggedEnabled != enabled
        lastLoggedEnabled = enabled
        val periodic = frameCounter % DIAG_FRAME_INTERVAL == 0L
        if (!changed && !periodic) return
        lastDrawn = drew
        BasemapDiagnostics.log(
            String.format(
                Locale.ROOT,
                "z18 tiles: mpp=%.2f enabled=%s visible=%d textures=%d failed=%d drew=%d",
                mpp, enabled, visible, textures.size, synchronized(lock) { failed.size }, lastDrawn,
            ),
        )
    }

    /** Starts background decodes for tiles that have no texture and are not loading, pending or failed. */
    private fun requestMissing(tiles: List<SelectedTile>, idx: TileIndex) {
        // Without a source nothing can be decoded. Tiles already uploaded are still drawn.
        val v = sourceVersion
        val src = source ?: return
        val format = idx.format
        for (tile in tiles) {
            val key = TileKey(tile.x, tile.y)
            if (textures.contains(key)) continue

            // The check and the insertion into loading happen under one lock. Two frames therefore
            // never start duplicate decodes of the same key.
            val shouldDecode = synchronized(lock) {
                if (key in loading || key in pending || key in failed) {
                    false
                } else {
                    loading.add(key)
                    true
                }
            }
            if (!shouldDecode) continue

            // Runs on scope, Dispatchers.IO by default. The tile and key are captured, so the
            // result is filed under the key that was requested.
            scope.launch {
                val bmp = try {
                    src.decodeTile(tile.z, tile.x, tile.y, format)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    null
                }
                // Once the scope is cancelled, for example by close, the bitmap is recycled and
                // not queued.
                if (!isActive) {
                    bmp?.recycle()
                    return@launch
                }
                // A usable bitmap moves to pending for the next upload. A null or recycled one
                // goes to failed and is not requested again until retry.
                synchronized(lock) {
                    if (v != sourceVersion) {
                        bmp?.recycle()
                        return@launch
                    }
                    loading.remove(key)
                    if (bmp != null && !bmp.isRecycled) {
                        pending.put(key, bmp)?.let { if (it !== bmp && !it.isRecycled) it.recycle() }
                    } else {
                        failed.add(key)
                    }
                }
                if (bmp == null) {
                    BasemapDiagnostics.log("tile fallback: x=${tile.x} y=${tile.y}")
                }
                // Wakes the GL thread so the new bitmap is uploaded, or the fallback is reflected.
                requestRender()
            }
        }
    }

    /**
     * GL thread only, called from onFrame. Deletes each cached id; the caller clears the cache
     * afterwards.
     */
    private fun dropAllTextures() {
        for (key in textures.keys()) {
            val id = textures.peek(key) ?: continue
            GLES20.glDeleteTextures(1, intArrayOf(id), 0)
        }
    }

    /** GL thread: upload every bitmap that is waiting. */
    private fun uploadPending() {
        // Each entry is taken out under the lock, but the GL upload runs outside it, so decode
        // coroutines are not blocked during GL calls. Because pending is a LinkedHashMap, bitmaps
        // upload in the order they were decoded.
        while (true) {
            val next = synchronized(lock) {
                pending.entries.firstOrNull()?.also { pending.remove(it.key) }
            } ?: return
            uploadTexture(next.key, next.value)
        }
    }

    private fun uploadTexture(key: TileKey, bmp: Bitmap) {
        // A bitmap recycled elsewhere, for example by close or a source change, is skipped.
        if (bmp.isRecycled) return
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        // A zero id means no texture was generated. The bitmap is dropped without marking the key
        // failed; since it is no longer pending or loading, the next frame requests it again.
        if (ids[0] == 0) {
            bmp.recycle()
            return
        }
        // Linear filtering, and clamping on both axes so border samples do not wrap around to the
        // opposite edge of the tile.
        try {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        } catch (t: Throwable) {
            // An upload error deletes the generated id and marks the key failed, so it is not
            // re-requested automatically.
            BasemapDiagnostics.log("tile fallback: x=${key.x} y=${key.y} (upload: ${t.message})")
            GLES20.glDeleteTextures(1, ids, 0)
            bmp.recycle()
            synchronized(lock) { failed.add(key) }
            return
        } finally {
            // glTexImage2D copied the pixels synchronously; the CPU-side
            // bitmap is no longer needed whether the upload succeeded or not.
            if (!bmp.isRecycled) bmp.recycle()
        }
        // Each evicted entry's id is deleted. Tiles not selected this frame rank at
        // Double.MAX_VALUE. Example: with selected tiles at 120 m and 900 m plus one unselected
        // tile, the unselected one ranks farthest, ahead of the 900 m tile.
        textures.putEvictingFarthest(key, ids[0], { desiredDistance[it] ?: Double.MAX_VALUE })
            .forEach { (_, textureId) -> GLES20.glDeleteTextures(1, intArrayOf(textureId), 0) }
    }

    /** @return true if at least one textured tile was actually drawn. */
    private fun draw(
        tiles: List<SelectedTile>,
        mvp: FloatArray,
        groundYAt: (Double, Double) -> Double?,
    ): Boolean {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform1i(uTexture, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

        // Pull tiles toward the camera with a polygon offset and keep them
        // out of the depth buffer while they are drawn.
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glPolygonOffset(-4f, -4f)
        // Depth writes stay off for the whole loop. The finally block restores them even if a draw
        // throws.
        GLES20.glDepthMask(false)

        var drew = false
        try {
            for (tile in tiles) {
                val key = TileKey(tile.x, tile.y)
                // Tiles whose texture has not arrived yet, or whose mesh cannot be projected, are
                // skipped. The other tiles are still drawn.
                val texture = textures.get(key) ?: continue
                val mesh = meshFor(tile, groundYAt) ?: continue
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
                mesh.bind(aPosition, aTexCoord)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mesh.vertexCount)
                drew = true
            }
        } finally {
            // Restores the default depth mask and offset state, and unbinds the texture and
            // attributes, so later draws start from a known state.
            GLES20.glDepthMask(true)
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glDisableVertexAttribArray(aPosition)
            GLES20.glDisableVertexAttribArray(aTexCoord)
        }
        return drew
    }

    private fun meshFor(tile: SelectedTile, groundYAt: (Double, Double) -> Double?): TileMesh? {
        val key = TileKey(tile.x, tile.y)
        // A cached mesh is reused even if groundYAt now returns other heights. It is rebuilt only
        // after a frame or scale change, a source change, or invalidateMeshes.
        meshes[key]?.let { return it }

        val b = tile.bounds
        // Lift slightly above the terrain surface, scaled with the vertical scale.
        val surfaceOffset = TILE_SURFACE_OFFSET_M * verticalScale

        // Build a (TILE_SUBDIVISIONS + 1)² lattice first, then two triangles
        // per sub-cell. A vertex that cannot be projected drops the whole
        // tile for this frame.
        val sub = TILE_SUBDIVISIONS
        val grid = arrayOfNulls<Array<TileVertex?>>(sub + 1)
        for (row in 0..sub) {
            val t = row.toDouble() / sub
            // Rows run from the north edge (t = 0) to the south edge (t = 1). With 4 subdivisions,
            // row 1 has t = 0.25, so lat = north + 0.25 × (south − north).
            val lat = b.northDeg + (b.southDeg - b.northDeg) * t
            val rowVerts = arrayOfNulls<TileVertex?>(sub + 1)
            for (col in 0..sub) {
                val s = col.toDouble() / sub
                // Columns run from the west edge (s = 0) to the east edge (s = 1). The s and t
                // fractions double as texture coordinates u and v.
                val lon = b.westDeg + (b.eastDeg - b.westDeg) * s
                val scene = frame.wgs84ToScene(lat, lon)
                rowVerts[col] = scene?.let {
                    // A point with no ground height is placed at 0.0 plus the offset.
                    val terrain = groundYAt(it.first, it.second) ?: 0.0
                    TileVertex(it.first, terrain + surfaceOffset, it.second, s.toFloat(), t.toFloat())
                }
            }
            grid[row] = rowVerts
        }
        for (row in grid) {
            for (vertex in row!!) {
                if (vertex == null) {
                    BasemapDiagnostics.log("tile fallback: x=${tile.x} y=${tile.y} (projection)")
                    return null
                }
            }
        }

        // Six vertices per sub-quad. With 4 subdivisions this is 16 × 6 = 96 vertices, 288
        // position floats and 192 uv floats.
        val positions = FloatArray(sub * sub * 6 * 3)
        val uvs = FloatArray(sub * sub * 6 * 2)
        var pIndex = 0
        var tIndex = 0

        fun put(vertex: TileVertex) {
            positions[pIndex++] = vertex.x.toFloat()
            positions[pIndex++] = vertex.y.toFloat()
            positions[pIndex++] = vertex.z.toFloat()
            uvs[tIndex++] = vertex.u
            uvs[tIndex++] = vertex.v
        }

        for (row in 0 until sub) {
            for (col in 0 until sub) {
                val topLeft = grid[row]!![col]!!
                val topRight = grid[row]!![col + 1]!!
                val bottomLeft = grid[row + 1]!![col]!!
                val bottomRight = grid[row + 1]!![col + 1]!!
                // Two triangles per sub-quad: TL,BL,TR and TR,BL,BR.
                put(topLeft); put(bottomLeft); put(topRight)
                put(topRight); put(bottomLeft); put(bottomRight)
            }
        }

        // Vertex count is positions.size / 3, which is 96 with 4 subdivisions.
        val mesh = TileMesh(bufferOf(positions), bufferOf(uvs), positions.size / 3)
        meshes[key] = mesh
        return mesh
    }

    private class TileMesh(
        val positions: FloatBuffer,
        val uvs: FloatBuffer,
        val vertexCount: Int,
    ) {
        /**
         * Each buffer's position is reset to 0 before glVertexAttribPointer. The call reads from
         * the buffer's current position, so a moved position would shift the attribute data.
         */
        fun bind(aPosition: Int, aTexCoord: Int) {
            GLES20.glEnableVertexAttribArray(aPosition)
            positions.position(0)
            GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, positions)
            GLES20.glEnableVertexAttribArray(aTexCoord)
            uvs.position(0)
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, uvs)
        }
    }

    private data class TileVertex(
        val x: Double,
        val y: Double,
        val z: Double,
        val u: Float,
        val v: Float,
    )

    private companion object {
        /** Sub-divisions per tile edge. 4 → 16 quads/32 triangles per tile. */
        const val TILE_SUBDIVISIONS = 4

        /** Offset above the terrain surface in metres, multiplied by [verticalScale]. */
        const val TILE_SURFACE_OFFSET_M = 0.05

        /**
         * Frames between periodic state dumps; a change of the enabled
         * state is logged immediately.
         */
        const val DIAG_FRAME_INTERVAL = 60L
        // Textured shader: positions are transformed by the full MVP,
        // texture coordinates pass straight through.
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
         * Returns 0 if compiling or linking fails. The shaders are deleted after linking; they are
         * only flagged for deletion while still attached to the program.
         */
        fun buildProgram(): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER) ?: return 0
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER) ?: return 0
            val prog = GLES20.glCreateProgram()
            GLES20.glAttachShader(prog, vs)
            GLES20.glAttachShader(prog, fs)
            GLES20.glLinkProgram(prog)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linked, 0)
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            if (linked[0] == 0) {
                GLES20.glDeleteProgram(prog)
                return 0
            }
            return prog
        }

        /**
         * Returns null and deletes the shader when compilation fails.
         */
        fun compile(type: Int, source: String): Int? {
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
         * A direct buffer in native byte order, 4 bytes per float, with position reset to 0 so GL
         * reads from the first float.
         */
        fun bufferOf(floats: FloatArray): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(floats.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
            buffer.put(floats)
            buffer.position(0)
            return buffer
        }
    }
}
