/*
 * Draws the real-height terrain of the bundled elevation document as a textured, lit triangle mesh
 * inside the preview's GLES2 render loop. setLoader starts a background load: the elevation JSON is
 * parsed to a TerrainGrid and the imagery (JPEG, else PNG) decoded to a bitmap. The GL thread then
 * builds the mesh with TerrainMeshBuilder about the geo origin, fits it to the scene through
 * TerrainAlignmentPolicy when it is far out of proportion, uploads it with the texture and draws
 * it. Origin, scene bounds, elevation mode or vertical scale changes rebuild the mesh on the next
 * frame. groundYAtScene samples the grid through the scene frame for the offline tile drape.
 */
package com.galvevan.core.gl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.scene3d.ElevationModelParser
import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.TerrainGrid
import com.galvevan.core.domain.scene3d.VerticalScale
import com.galvevan.core.map.SceneGeoFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * GL-thread real-height terrain channel; load progress and mesh stats are published as a
 * [TerrainGroundState] flow.
 */
class TerrainGroundChannel(
    private val requestRender: () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val _state = MutableStateFlow(TerrainGroundState())
    val state: StateFlow<TerrainGroundState> = _state.asStateFlow()

    @Volatile private var enabled = false
    @Volatile private var loader: TerrainAssetLoader? = null
    @Volatile private var frame: SceneGeoFrame = SceneGeoFrame.absoluteMeters(DefaultGeoBridge())
    @Volatile private var geoOrigin: GeoOrigin? = null
    @Volatile private var sceneBounds: SceneBounds? = null
    @Volatile private var absoluteElevation = false

    /** Loaded inputs, written by the load coroutine. */
    @Volatile private var grid: TerrainGrid? = null
    @Volatile private var bitmap: Bitmap? = null
    private var loadJob: Job? = null

    /** Set whenever an input of the mesh changes; the next onFrame rebuilds it. */
    @Volatile private var meshDirty = true
    @Volatile private var textureDirty = true
    private var verticalScale = 1.0
    /** Elevation subtracted from every sample, chosen at build time (see [datumFor]). */
    @Volatile private var datumM = 0.0
    @Volatile private var bounds: SceneBounds? = null

    // GL-thread state.
    private var program = 0
    private var aPosition = -1
    private var aNormal = -1
    private var aTexCoord = -1
    private var uMvp = -1
    private var uTexture = -1
    private var uUseTexture = -1
    private var texture = 0
    private var positions: FloatBuffer? = null
    private var normals: FloatBuffer? = null
    private var uvs: FloatBuffer? = null
    private var indices: ShortBuffer? = null
    private var indexCount = 0

    fun setEnabled(value: Boolean) {
        if (enabled != value) {
            enabled = value
            requestRender()
        }
    }

    /** Scene ↔ WGS84 mapping used by [groundYAtScene]. */
    fun setFrame(value: SceneGeoFrame) {
        frame = value
    }

    /** Mesh positions are metres east/north of this origin; its datum anchors absolute heights. */
    fun setGeoOrigin(value: GeoOrigin?) {
        if (geoOrigin == value) return
        geoOrigin = value
        meshDirty = true
    }

    /** The loaded scene's bounds, against which the footprint is aligned. */
    fun setSceneBounds(value: SceneBounds?) {
        if (sceneBounds == value) return
        sceneBounds = value
        meshDirty = true
    }

    /** True when scene items carry absolute ground elevations (terrain then keeps its heights). */
    fun setAbsoluteElevation(value: Boolean) {
        if (absoluteElevation == value) return
        absoluteElevation = value
        meshDirty = true
    }

    /** Elevation source; null clears the terrain. */
    fun setLoader(value: TerrainAssetLoader?) {
        loader = value
        load()
    }

    /** Loads again after a failure. */
    fun retry() {
        if (_state.value.failed) load()
    }

    fun close() {
        scope.cancel()
    }

    /** Whether an elevation grid is loaded (the mesh is built from it on the next frame). */
    fun hasContent(): Boolean = grid != null

    /** Scene-space bounds of the drawn mesh; null before it is built. */
    fun terrainBounds(): SceneBounds? = bounds

    /** Scene Y of the terrain surface at scene (x, z); null outside the grid or frame. */
    fun groundYAtScene(x: Double, z: Double): Double? {
        val g = grid ?: return null
        val p = frame.sceneToWgs84(x, z) ?: return null
        if (p.latDeg !in g.south..g.north || p.lonDeg !in g.west..g.east) return null
        val e = g.elevationAt(p.latDeg, p.lonDeg) ?: return null
        return VerticalScale.groundY(e, datumM, verticalScale)
    }

    private fun load() {
        loadJob?.cancel()
        grid = null
        bounds = null
        val l = loader
        if (l == null) {
            _state.value = TerrainGroundState()
            requestRender()
            return
        }
        _state.value = TerrainGroundState(loading = true)
        loadJob = scope.launch {
            val result = try {
                val text = l.openElevationJson()?.use { it.bufferedReader().readText() }
                when {
                    text == null -> "高程数据缺失"
                    else -> when (val parsed = ElevationModelParser().parse(text)) {
                        is Outcome.Failure -> "高程数据无法解析：${parsed.reason.code}"
                        is Outcome.Ok -> parsed.value.terrain ?: "高程数据不含地形栅格"
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "高程数据读取失败：${e.message}"
            }
            if (result !is TerrainGrid) {
                BasemapDiagnostics.log("terrain load failed: $result")
                _state.value = TerrainGroundState(failed = true, message = result as String)
                requestRender()
                return@launch
            }
            // The imagery is optional: without it the mesh is drawn in a flat tint.
            val decoded = runCatching {
                (l.openTextureJpeg() ?: l.openTexturePng())?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            ensureActive()
            bitmap = decoded
            textureDirty = true
            meshDirty = true
            grid = result
            _state.value = TerrainGroundState(loading = false)
            requestRender()
        }
    }

    fun onSurfaceCreated() {
        program = buildProgram()
        if (program != 0) {
            aPosition = GLES20.glGetAttribLocation(program, "aPosition")
            aNormal = GLES20.glGetAttribLocation(program, "aNormal")
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uTexture = GLES20.glGetUniformLocation(program, "uTexture")
            uUseTexture = GLES20.glGetUniformLocation(program, "uUseTexture")
        }
        // The old context's texture is gone; upload the bitmap again.
        texture = 0
        textureDirty = true
    }

    /**
     * GL thread: (re)builds the mesh when needed and draws it with [mvp]. Returns true when the
     * terrain was drawn.
     */
    fun onFrame(viewportW: Int, viewportH: Int, mvp: FloatArray, verticalScale: Double): Boolean {
        val g = grid
        if (!enabled || program == 0 || g == null || viewportW <= 0 || viewportH <= 0) {
            publishDrew(false)
            return false
        }
        val scale = VerticalScale.normalize(verticalScale)
        if (scale != this.verticalScale) {
            this.verticalScale = scale
            meshDirty = true
        }
        if (meshDirty) {
            meshDirty = false
            buildMesh(g)
        }
        if (textureDirty) {
            textureDirty = false
            uploadTexture()
        }
        val idx = indices ?: return false.also { publishDrew(false) }
        if (indexCount == 0) return false.also { publishDrew(false) }

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform1f(uUseTexture, if (texture != 0) 1f else 0f)
        GLES20.glUniform1i(uTexture, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnableVertexAttribArray(aPosition)
        GLES20.glEnableVertexAttribArray(aNormal)
        GLES20.glEnableVertexAttribArray(aTexCoord)
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glVertexAttribPointer(aNormal, 3, GLES20.GL_FLOAT, false, 0, normals)
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, uvs)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, idx)
        GLES20.glDisableVertexAttribArray(aPosition)
        GLES20.glDisableVertexAttribArray(aNormal)
        GLES20.glDisableVertexAttribArray(aTexCoord)
        publishDrew(true)
        return true
    }

    /**
     * Absolute mode keeps heights against the origin's vertical datum (0 when undeclared), as the
     * scene items do; otherwise the lowest terrain sample sits on the scene's ground plane y = 0.
     */
    private fun datumFor(minElevationM: Double): Double =
        if (absoluteElevation) geoOrigin?.verticalDatumM ?: 0.0 else minElevationM

    private fun buildMesh(g: TerrainGrid) {
        val origin = geoOrigin
        val bridge = DefaultGeoBridge()
        val probe = TerrainMeshBuilder.build(g, bridge, verticalScale, 0.0, origin?.eastM ?: 0.0, origin?.northM ?: 0.0)
        val datum = probe?.let { datumFor(it.minElevationM) } ?: 0.0
        val mesh = probe?.let {
            TerrainMeshBuilder.build(g, bridge, verticalScale, datum, origin?.eastM ?: 0.0, origin?.northM ?: 0.0)
        }
        if (mesh == null) {
            indices = null
            indexCount = 0
            bounds = null
            _state.value = TerrainGroundState(failed = true, message = "地形网格无法生成")
            return
        }
        datumM = datum
        val alignment = TerrainAlignmentPolicy.evaluate(mesh, sceneBounds)
        val pos = if (alignment != null) {
            BasemapDiagnostics.log(
                "terrain aligned: span ${alignment.terrainSpanM} → scene ${alignment.sceneSpanM} scale=${alignment.horizontalScale}",
            )
            TerrainAlignmentPolicy.scaleHorizontally(mesh, alignment)
        } else {
            mesh.positions
        }
        positions = bufferOf(pos)
        normals = bufferOf(mesh.normals)
        uvs = bufferOf(mesh.uvs)
        indices = ByteBuffer.allocateDirect(mesh.indices.size * 2).order(ByteOrder.nativeOrder())
            .asShortBuffer().apply { put(mesh.indices); position(0) }
        indexCount = mesh.indices.size
        bounds = boundsOf(pos)
        _state.value = TerrainGroundState(
            ready = true,
            vertexCount = mesh.vertexCount,
            triangleCount = mesh.triangleCount,
            minElevationM = mesh.minElevationM,
            maxElevationM = mesh.maxElevationM,
            minY = mesh.minY,
            maxY = mesh.maxY,
        )
    }

    private fun uploadTexture() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            texture = 0
        }
        val bmp = bitmap ?: return
        if (bmp.isRecycled) return
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        if (ids[0] == 0) return
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        texture = ids[0]
    }

    private fun publishDrew(drew: Boolean) {
        val s = _state.value
        if (s.drew != drew) _state.value = s.copy(drew = drew)
    }

    private companion object {
        fun bufferOf(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .apply { put(values); position(0) }

        fun boundsOf(p: FloatArray): SceneBounds? {
            if (p.size < 3) return null
            var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE; var minZ = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE; var maxZ = -Double.MAX_VALUE
            var i = 0
            while (i + 2 < p.size) {
                minX = minOf(minX, p[i].toDouble()); maxX = maxOf(maxX, p[i].toDouble())
                minY = minOf(minY, p[i + 1].toDouble()); maxY = maxOf(maxY, p[i + 1].toDouble())
                minZ = minOf(minZ, p[i + 2].toDouble()); maxZ = maxOf(maxZ, p[i + 2].toDouble())
                i += 3
            }
            return SceneBounds(minX, minY, minZ, maxX, maxY, maxZ)
        }

        const val VERTEX_SHADER = """
            attribute vec3 aPosition;
            attribute vec3 aNormal;
            attribute vec2 aTexCoord;
            uniform mat4 uMvp;
            varying vec2 vTexCoord;
            varying float vShade;
            void main() {
                gl_Position = uMvp * vec4(aPosition, 1.0);
                vTexCoord = aTexCoord;
                vShade = 0.55 + 0.45 * max(dot(normalize(aNormal), normalize(vec3(0.4, 1.0, 0.3))), 0.0);
            }
        """

        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            uniform float uUseTexture;
            varying vec2 vTexCoord;
            varying float vShade;
            void main() {
                vec3 base = mix(vec3(0.72, 0.69, 0.60), texture2D(uTexture, vTexCoord).rgb, uUseTexture);
                gl_FragColor = vec4(base * vShade, 1.0);
            }
        """

        /** Returns 0 on any compile or link failure. */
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
    }
}
