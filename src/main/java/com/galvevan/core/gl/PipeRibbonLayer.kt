/*
 * Builds and draws pipe tubes as flat strips that keep a fixed on-screen pixel width however far
 * away they are. draw() checks whether the items list, the camera or the viewport has changed, and
 * if so rebuild() regenerates the mesh. rebuild() keeps only TUBE items, sizes each tube from its
 * diameter and its nearest distance to the eye, writes four vertices and six indices per segment,
 * and upload() copies them into one vertex/index buffer pair. Per-tube index ranges let draw()
 * issue one call per tube, so the selected tube can be flagged by a uniform in an outline pass and
 * then a fill pass. onSurfaceCreated() must run on the GL thread before any draw and again after
 * every context loss.
 */
package com.galvevan.core.gl

import android.opengl.GLES20
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * The solid pipe body as **screen-space ribbon strips** — one quad per segment,
 * with a per-pipe width in pixels computed by [RibbonWidth].
 */
class PipeRibbonLayer {
    /**
     * Zero means there is no usable program. draw() then returns at once, so the locations below
     * are never used.
     */
    private var program = 0
    private var aPos = -1; private var aOther = -1; private var aSide = -1
    private var aWidthPx = -1; private var aColor = -1
    private var uMvp = -1; private var uViewport = -1; private var uWidthAddPx = -1
    private var uSelected = -1; private var uSelectedWidthPx = -1; private var uHighlight = -1
    private var uOutlinePass = -1; private var uOutlineColor = -1; private var uAlpha = -1

    /**
     * Zero means the buffers do not exist yet; upload() generates both together on the next
     * rebuild.
     */
    private var vbo = 0
    private var ibo = 0
    private var indexCount = 0
    /**
     * One entry per drawn tube, in the same order as the filtered items. Each entry's index slice
     * follows the previous one with no gaps.
     */
    private var ranges: List<ItemRange> = emptyList()
    /**
     * Compared by reference in draw(), so changing this same list in place does not trigger a
     * rebuild; call invalidate() for that.
     */
    private var cachedItems: List<SceneItem>? = null
    private var cachedCamera: PreviewCamera? = null
    private var cachedWidthPx = -1
    private var cachedHeightPx = -1

    /** True if the last rebuild raised the width of any pipe ([RibbonWidth.isRaised]). */
    var boosted = false
        private set

    /**
     * indexStart and indexCount are counted in indices, not bytes; draw() multiplies by 2 for the
     * uint16 byte offset.
     */
    private data class ItemRange(val id: String, val indexStart: Int, val indexCount: Int)

    fun onSurfaceCreated() {
        program = buildProgram()
        if (program != 0) {
            aPos = GLES20.glGetAttribLocation(program, "aPos")
            aOther = GLES20.glGetAttribLocation(program, "aOther")
            aSide = GLES20.glGetAttribLocation(program, "aSide")
            aWidthPx = GLES20.glGetAttribLocation(program, "aWidthPx")
            aColor = GLES20.glGetAttribLocation(program, "aColor")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uViewport = GLES20.glGetUniformLocation(program, "uViewport")
            uWidthAddPx = GLES20.glGetUniformLocation(program, "uWidthAddPx")
            uSelected = GLES20.glGetUniformLocation(program, "uSelected")
            uSelectedWidthPx = GLES20.glGetUniformLocation(program, "uSelectedWidthPx")
            uHighlight = GLES20.glGetUniformLocation(program, "uHighlight")
            uOutlinePass = GLES20.glGetUniformLocation(program, "uOutlinePass")
            uOutlineColor = GLES20.glGetUniformLocation(program, "uOutlineColor")
            uAlpha = GLES20.glGetUniformLocation(program, "uAlpha")
        }
        // Context loss invalidated the GL buffer names too — reset so the next
        // draw regenerates and re-uploads instead of binding stale/dead names.
        vbo = 0; ibo = 0; indexCount = 0; ranges = emptyList()
        cachedItems = null; cachedCamera = null
    }

    /**
     * Forces the next draw() to rebuild, because null never matches the reference of any items
     * list.
     */
    fun invalidate() { cachedItems = null }

    /**
     * Draw every `kind == TUBE` item. Rebuilds the mesh only when the items,
     * the camera (hence the screen-space widths) or the viewport size changed.
     */
    fun draw(
        mvp: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        items: List<SceneItem>,
        camera: PreviewCamera,
        selectedId: String?,
        alpha: Float,
    ) {
        // A program of zero means compiling or linking failed; a zero-sized viewport would lead to
        // dividing by zero in the shader's pixel conversion.
        if (program == 0 || viewportWidthPx <= 0 || viewportHeightPx <= 0) return
        // Items are checked by reference and the camera by equals(). Any change in camera or
        // viewport size also changes the pixels per meter, so the widths must be computed again.
        if (items !== cachedItems || camera != cachedCamera ||
            viewportWidthPx != cachedWidthPx || viewportHeightPx != cachedHeightPx
        ) {
            rebuild(items, camera, viewportWidthPx, viewportHeightPx)
            // The caches are updated even when rebuild() bailed out with no geometry, so an empty
            // or oversized scene is not retried every frame.
            cachedItems = items; cachedCamera = camera
            cachedWidthPx = viewportWidthPx; cachedHeightPx = viewportHeightPx
        }
        if (indexCount <= 0) return

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform2f(uViewport, viewportWidthPx.toFloat(), viewportHeightPx.toFloat())
        GLES20.glUniform1f(uWidthAddPx, 0f)
        // A selected tube ignores its computed width and uses this fixed 5 px. The outline pass
        // adds its 3 px on top of it.
        GLES20.glUniform1f(uSelectedWidthPx, 5f)
        GLES20.glUniform4fv(uHighlight, 1, HIGHLIGHT_RGBA, 0)
        GLES20.glUniform4fv(uOutlineColor, 1, OUTLINE_RGBA, 0)
        GLES20.glUniform1f(uAlpha, alpha.coerceIn(0f, 1f))

        // Every fixed-function state the ribbon stage depends on is set here.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        // With LEQUAL and depth writes on, the fill pass at the same depth passes the test over
        // its own outline. Only the 3 px rim of the outline stays visible.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Ribbons are two-sided; a small polygon offset pulls them toward the
        // camera over coplanar geometry.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glPolygonOffset(-1f, -1f)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glEnableVertexAttribArray(aPos)
        // The stride is 12 floats × 4 = 48 bytes. The byte offsets 0, 12, 24, 28 and 32 match
        // writeVertex: position (3 floats), other end (3), side (1), width (1), color (4).
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, 0)
        GLES20.glEnableVertexAttribArray(aOther)
        GLES20.glVertexAttribPointer(aOther, 3, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, 12)
        GLES20.glEnableVertexAttribArray(aSide)
        GLES20.glVertexAttribPointer(aSide, 1, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, 24)
        GLES20.glEnableVertexAttribArray(aWidthPx)
        GLES20.glVertexAttribPointer(aWidthPx, 1, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, 28)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 4, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * BYTES_PER_FLOAT, 32)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo)

        // Outline pass first (outline color, slightly wider), then the fills over it.
        GLES20.glUniform1f(uOutlinePass, 1f)
        GLES20.glUniform1f(uWidthAddPx, 3f)
        for (r in ranges) {
            // uSelected has to be set before every range's draw call, because it is a single
            // uniform shared by all ranges.
            GLES20.glUniform1f(uSelected, if (r.id == selectedId) 1f else 0f)
            // The offset is in bytes: indexStart × 2, since indices are unsigned shorts. For
            // example, a tube starting at index 12 begins at byte 24.
            GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, r.indexCount, GLES20.GL_UNSIGNED_SHORT, r.indexStart * 2,
            )
        }
        GLES20.glUniform1f(uOutlinePass, 0f)
        GLES20.glUniform1f(uWidthAddPx, 0f)
        for (r in ranges) {
            GLES20.glUniform1f(uSelected, if (r.id == selectedId) 1f else 0f)
            GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, r.indexCount, GLES20.GL_UNSIGNED_SHORT, r.indexStart * 2,
            )
        }

        // Disable the polygon offset and detach the attributes and buffer
        // bindings, so later stages inherit no ribbon state.
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aOther)
        GLES20.glDisableVertexAttribArray(aSide)
        GLES20.glDisableVertexAttribArray(aWidthPx)
        GLES20.glDisableVertexAttribArray(aColor)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Build the whole pipe mesh on the CPU — only runs when the items, the
     * camera or the viewport change.
     */
    private fun rebuild(
        items: List<SceneItem>,
        camera: PreviewCamera,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
    ) {
        // segmentCount() and the loop below both skip tubes with fewer than two points. This keeps
        // the sizes of the preallocated arrays exact.
        val tubes = items.filter { it.kind == SceneKind.TUBE }
        val segments = tubes.sumOf { segmentCount(it) }
        // Reset on every rebuild, so the flag only reflects the current items, camera and
        // viewport.
        boosted = false
        if (segments <= 0) { indexCount = 0; ranges = emptyList(); return }
        // uint16 overflow guard — never corrupt mesh data if a doc is pipe-heavy.
        if (segments * VERTICES_PER_SEGMENT > 65535) { indexCount = 0; ranges = emptyList(); return }

        val eye = camera.eye()
        val vh = max(1, viewportHeightPx).toDouble()
        // A field of view of zero or below gives a tangent of zero or less (and a NaN field of
        // view gives NaN); both fall back to 1.0 so the division below stays finite.
        val fovFactor = tan(Math.toRadians(camera.fovYDeg) / 2.0).let { if (it > 0.0) it else 1.0 }

        val verts = FloatArray(segments * VERTICES_PER_SEGMENT * FLOATS_PER_VERTEX)
        val idx = ShortArray(segments * INDICES_PER_SEGMENT)
        var v = 0
        var ii = 0
        val outRanges = ArrayList<ItemRange>(tubes.size)

        for (tube in tubes) {
            if (tube.points.size < 2) continue
            // Used when there is no meta diameter: the radius in meters is doubled and turned into
            // millimeters. For example, 0.025 m gives 50 mm.
            val diameterMm = tube.meta?.diameterMm ?: (tube.radiusM * 2000).roundToInt()
            val dist = nearestDistance(tube.points, eye)
            // Pixels per world meter at the item's nearest distance to the eye.
            val pxPerMeter = vh / (2.0 * max(dist, MIN_PIPE_DISTANCE_M) * fovFactor)
            val width = RibbonWidth.compute(diameterMm, dist, pxPerMeter)
            if (RibbonWidth.isRaised(diameterMm, dist, pxPerMeter)) boosted = true
            val rgba = rgbaOf(tube.colorArgb)

            // ii is the running index cursor. The start of this tube's slice is recorded before
            // its segments are appended.
            val idxStart = ii
            val nSeg = tube.points.size - 1
            for (s in 0 until nSeg) {
                val a = tube.points[s]
                val b = tube.points[s + 1]
                // v counts floats, so dividing by 12 gives the index of the first of this
                // segment's four vertices.
                val i0 = v / FLOATS_PER_VERTEX
                v = writeVertex(verts, v, a, b, -1f, width, rgba)
                v = writeVertex(verts, v, a, b, 1f, width, rgba)
                // The end vertices store the start point as their neighbor. The shader's
                // perpendicular therefore flips, and side +1 at b lies on the same edge as side -1
                // at a. The corners are then 0 = a−n, 1 = a+n, 2 = b−n, 3 = b+n.
                v = writeVertex(verts, v, b, a, 1f, width, rgba)
                v = writeVertex(verts, v, b, a, -1f, width, rgba)
                // The two triangles (0,1,2) and (2,1,3) cover that quad. Culling is disabled, so
                // their winding does not matter. toShort() wraps indices above 32767, but GL reads
                // them as unsigned.
                idx[ii++] = i0.toShort()
                idx[ii++] = (i0 + 1).toShort()
                idx[ii++] = (i0 + 2).toShort()
                idx[ii++] = (i0 + 2).toShort()
                idx[ii++] = (i0 + 1).toShort()
                idx[ii++] = (i0 + 3).toShort()
            }
            // Adds the closing segment from the last point back to the first. With only two points
            // it would just repeat the single segment, so at least three points are required,
            // matching segmentCount().
            if (tube.closure && tube.points.size >= 3) {
                val a = tube.points.last()
                val b = tube.points.first()
                val i0 = v / FLOATS_PER_VERTEX
                v = writeVertex(verts, v, a, b, -1f, width, rgba)
                v = writeVertex(verts, v, a, b, 1f, width, rgba)
                v = writeVertex(verts, v, b, a, 1f, width, rgba)
                v = writeVertex(verts, v, b, a, -1f, width, rgba)
                idx[ii++] = i0.toShort()
                idx[ii++] = (i0 + 1).toShort()
                idx[ii++] = (i0 + 2).toShort()
                idx[ii++] = (i0 + 2).toShort()
                idx[ii++] = (i0 + 1).toShort()
                idx[ii++] = (i0 + 3).toShort()
            }
            outRanges.add(ItemRange(tube.id, idxStart, ii - idxStart))
        }
        ranges = outRanges
        indexCount = ii
        // v and ii equal the full array lengths here, because the arrays were sized from the same
        // segment counts.
        upload(verts, idx, v, ii)
    }

    private fun upload(verts: FloatArray, idx: ShortArray, vFloats: Int, iShorts: Int) {
        // Both names are generated together, so if either one is zero, both are regenerated.
        // onSurfaceCreated() resets them after context loss.
        if (vbo == 0 || ibo == 0) {
            val b = IntArray(2)
            GLES20.glGenBuffers(2, b, 0)
            vbo = b[0]; ibo = b[1]
        }
        // GL reads from native memory, so the arrays are copied into direct buffers in native byte
        // order. The sizes passed to glBufferData are in bytes.
        val vb = directFloatBuffer(verts, vFloats)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vFloats * 4, vb, GLES20.GL_DYNAMIC_DRAW)

        val ib = directShortBuffer(idx, iShorts)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, iShorts * 2, ib, GLES20.GL_DYNAMIC_DRAW)
        // Unbinding here keeps buffer bindings from leaking into later GL calls; draw() binds the
        // buffers again itself.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    private companion object {
        const val FLOATS_PER_VERTEX = 12
        const val BYTES_PER_FLOAT = 4
        const val BYTES_PER_SHORT = 2
        const val VERTICES_PER_SEGMENT = 4
        const val INDICES_PER_SEGMENT = 6
        const val MAX_INDEXED_VERTICES = 65535
        /** Floor for a pipe's nearest distance to the eye. */
        const val MIN_PIPE_DISTANCE_M = 0.001

        /**
         * Converted once from ARGB ints into the RGBA float order the shader uniforms expect.
         */
        val HIGHLIGHT_RGBA: FloatArray = rgbaOf(0xFF00E5FF.toInt())
        val OUTLINE_RGBA: FloatArray = rgbaOf(0xBF0E1418.toInt())

        /** Segments contributed by one tube: open n-1, closed n. */
        fun segmentCount(item: SceneItem): Int =
            if (item.points.size < 2) 0 else (item.points.size - 1) + if (item.closure && item.points.size >= 3) 1 else 0

        /**
         * Returns the smallest straight-line distance from the eye to any of the points. An empty
         * list would leave infinity, which is mapped to 0.0. Nesting hypot avoids overflow when
         * squaring large coordinates.
         */
        fun nearestDistance(points: List<SceneSpan3>, eye: SceneSpan3): Double {
            var d = Double.POSITIVE_INFINITY
            for (p in points) {
                val dx = p.x - eye.x; val dy = p.y - eye.y; val dz = p.z - eye.z
                val di = kotlin.math.hypot(kotlin.math.hypot(dx, dy), dz)
                if (di < d) d = di
            }
            return if (d.isInfinite() || d.isNaN()) 0.0 else d
        }

        /**
         * Writes one 12-float vertex starting at offset o and returns the next free offset. side
         * is -1 or +1 and chooses which edge of the strip the shader pushes the vertex to.
         */
        fun writeVertex(out: FloatArray, o: Int, pos: SceneSpan3, other: SceneSpan3, side: Float, widthPx: Double, rgba: FloatArray): Int {
            out[o] = pos.x.toFloat(); out[o + 1] = pos.y.toFloat(); out[o + 2] = pos.z.toFloat()
            out[o + 3] = other.x.toFloat(); out[o + 4] = other.y.toFloat(); out[o + 5] = other.z.toFloat()
            out[o + 6] = side
            out[o + 7] = widthPx.toFloat()
            out[o + 8] = rgba[0]; out[o + 9] = rgba[1]; out[o + 10] = rgba[2]; out[o + 11] = rgba[3]
            return o + FLOATS_PER_VERTEX
        }

        /**
         * Reorders ARGB to RGBA and scales each byte to the range 0..1. For example, 0x80FF0000
         * gives (1, 0, 0, ≈0.502).
         */
        fun rgbaOf(argb: Int): FloatArray = floatArrayOf(
            ((argb ushr 16) and 0xFF) / 255f,
            ((argb ushr 8) and 0xFF) / 255f,
            (argb and 0xFF) / 255f,
            ((argb ushr 24) and 0xFF) / 255f,
        )

        /**
         * Only the first count values are copied. position(0) rewinds the buffer so GL reads from
         * the start.
         */
        fun directFloatBuffer(values: FloatArray, count: Int): FloatBuffer =
            ByteBuffer.allocateDirect(count * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(values, 0, count); position(0) }

        fun directShortBuffer(values: ShortArray, count: Int): ShortBuffer =
            ByteBuffer.allocateDirect(count * BYTES_PER_SHORT).order(ByteOrder.nativeOrder())
                .asShortBuffer().apply { put(values, 0, count); position(0) }

        // Solid (non-instanced) ribbon strips. Screen-space extrusion: each
        // vertex carries its OWN position plus the neighbor-end position; the
        // shader projects both, turns the clip-space direction into an on-screen
        // direction, and pushes the vertex out along the perpendicular by half
        // the desired pixel width (corrected back to clip-W). `uniform float
        // uAlpha` scales the output alpha.
        //
        // `uSelected` (0/1) mixes the per-vertex color to `uHighlight` and
        // widens the ribbon to `uSelectedWidthPx`; `uOutlinePass` (0/1) switches
        // the color to `uOutlineColor`.
        const val VERTEX_SHADER = """
            precision highp float;
            attribute vec3 aPos;
            attribute vec3 aOther;
            attribute float aSide;
            attribute float aWidthPx;
            attribute vec4 aColor;
            uniform mat4 uMvp;
            uniform vec2 uViewport;
            uniform float uWidthAddPx;
            uniform float uSelected;
            uniform float uSelectedWidthPx;
            uniform vec4 uHighlight;
            uniform float uOutlinePass;
            uniform vec4 uOutlineColor;
            varying vec4 vColor;
            void main() {
                vec4 clip = uMvp * vec4(aPos, 1.0);
                vec4 other = uMvp * vec4(aOther, 1.0);
                vec2 cur = clip.xy / max(abs(clip.w), 1e-4);
                vec2 oth = other.xy / max(abs(other.w), 1e-4);
                vec2 dirPx = (oth - cur) * uViewport;
                float len = length(dirPx);
                vec2 nrm = len > 1e-4 ? vec2(-dirPx.y, dirPx.x) / len : vec2(0.0, 1.0);
                float widthPx = mix(aWidthPx, uSelectedWidthPx, uSelected) + uWidthAddPx;
                vec2 offsetNdc = nrm * aSide * (widthPx * 0.5) * 2.0 / uViewport;
                gl_Position = clip + vec4(offsetNdc * clip.w, 0.0, 0.0);
                vColor = mix(mix(aColor, uHighlight, uSelected), uOutlineColor, uOutlinePass);
            }
        """

        /**
         * Only alpha is scaled by uAlpha; the colors are not premultiplied, which matches the
         * SRC_ALPHA, ONE_MINUS_SRC_ALPHA blend set up in draw().
         */
        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform float uAlpha;
            varying vec4 vColor;
            void main() {
                gl_FragColor = vec4(vColor.rgb, vColor.a * uAlpha);
            }
        """

        /**
         * Returns 0 on any compile or link failure, and callers treat 0 as "do not draw". The
         * shaders are deleted right after linking; GL keeps them alive while they stay attached to
         * the program.
         */
        fun buildProgram(): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER) ?: return 0
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER) ?: return 0
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs)
            if (linked[0] == 0) { GLES20.glDeleteProgram(program); return 0 }
            return program
        }

        /**
         * Returns null instead of 0 on failure, and deletes the shader object first, so
         * buildProgram() can stop early with the elvis operator.
         */
        fun compile(type: Int, source: String): Int? {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) { GLES20.glDeleteShader(shader); return null }
            return shader
        }
    }
}
