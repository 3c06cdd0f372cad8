/*
 * Draws node markers as round billboards at a fixed screen size over the scene. onSurfaceCreated
 * must run for each new GL context to link the shader program and look up its locations. After
 * that, draw repacks the vertex buffer only when it receives a different item list, then makes two
 * passes over the per-marker ranges: outlines first, fills second. rebuild packs four corner
 * vertices per marker into one float array, and upload copies it into a single VBO that is created
 * lazily and then reused.
 */
package com.galvevan.core.gl

import android.opengl.GLES20
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneSpan3
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Renders every marker-kind scene item as a small round billboard with a
 * fixed on-screen size, colour-filled and framed by an outline (drawn in a
 * first pass, slightly larger). Markers are drawn without depth testing; the
 * selected node is enlarged and tinted with the highlight colour.
 *
 * One dynamic VBO, rebuilt whenever the item list changes.
 */
class NodeMarkerLayer {

    /**
     * Zero means the program is not built yet or failed to build, and draw then does nothing.
     */
    private var program = 0
    private var vbo = 0
    /**
     * Four vertices per packed marker; zero makes draw return before changing any GL state.
     */
    private var vertexCount = 0

    /**
     * These stay -1 unless onSurfaceCreated links the program and looks them up.
     */
    private var aPos = -1
    private var aCorner = -1
    private var aSizePx = -1
    private var aColor = -1
    private var uMvp = -1
    private var uViewport = -1
    private var uSelected = -1
    private var uSelectedSizePx = -1
    private var uSizeAddPx = -1
    private var uHighlight = -1
    private var uOutlinePass = -1
    private var uOutlineColor = -1
    private var uAlpha = -1

    /**
     * The list last packed into the VBO, compared by reference rather than by content.
     */
    private var cachedItems: List<SceneItem>? = null
    /**
     * One entry per packed marker, holding its id and first vertex, so draw can issue a separate
     * strip per marker and flag the selected one.
     */
    private var ranges: List<MarkerRange> = emptyList()

    fun onSurfaceCreated() {
        program = buildProgram()
        if (program != 0) {
            aPos = GLES20.glGetAttribLocation(program, "aPos")
            aCorner = GLES20.glGetAttribLocation(program, "aCorner")
            aSizePx = GLES20.glGetAttribLocation(program, "aSizePx")
            aColor = GLES20.glGetAttribLocation(program, "aColor")
            uMvp = GLES20.glGetUniformLocation(program, "uMvp")
            uViewport = GLES20.glGetUniformLocation(program, "uViewport")
            uSelected = GLES20.glGetUniformLocation(program, "uSelected")
            uSelectedSizePx = GLES20.glGetUniformLocation(program, "uSelectedSizePx")
            uSizeAddPx = GLES20.glGetUniformLocation(program, "uSizeAddPx")
            uHighlight = GLES20.glGetUniformLocation(program, "uHighlight")
            uOutlinePass = GLES20.glGetUniformLocation(program, "uOutlinePass")
            uOutlineColor = GLES20.glGetUniformLocation(program, "uOutlineColor")
            uAlpha = GLES20.glGetUniformLocation(program, "uAlpha")
        }
        // The VBO died with the old GL context.
        vbo = 0
        // Resetting the cache makes the next draw repack and upload into a buffer generated in the
        // new context.
        vertexCount = 0
        ranges = emptyList()
        cachedItems = null
    }

    /** Forces a rebuild on the next draw. */
    fun invalidate() {
        // Needed when the same list instance is changed in place, because the reference check in
        // draw would not see the change.
        cachedItems = null
    }

    fun draw(
        mvp: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        items: List<SceneItem>,
        selectedId: String?,
        alpha: Float,
    ) {
        // A zero viewport size would divide by zero in the vertex shader's pixel-to-NDC step.
        if (program == 0 || viewportWidthPx <= 0 || viewportHeightPx <= 0) return
        // Identity check: a new list reference triggers a rebuild.
        if (items !== cachedItems) {
            rebuild(items)
            cachedItems = items
        }
        // Reached when no item is a marker kind with at least one point.
        if (vertexCount <= 0) return

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0)
        GLES20.glUniform2f(uViewport, viewportWidthPx.toFloat(), viewportHeightPx.toFloat())
        // Selected markers use 14 px instead of their own aSizePx; the outline pass adds 2 px on
        // top, giving 16.
        GLES20.glUniform1f(uSelectedSizePx, 14f)
        GLES20.glUniform4fv(uHighlight, 1, HIGHLIGHT_RGBA, 0)
        GLES20.glUniform4fv(uOutlineColor, 1, OUTLINE_RGBA, 0)
        // Clamped so an out-of-range alpha from the caller cannot push fragment alpha outside
        // 0..1.
        GLES20.glUniform1f(uAlpha, alpha.coerceIn(0f, 1f))

        // With depth testing off, draw order alone decides which marker overlaps which. Depth
        // writes are off as well, so markers do not hide anything drawn later.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDisable(GLES20.GL_CULL_FACE)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        // 10 floats of 4 bytes give a 40-byte stride. The offsets of 0, 3, 5 and 6 floats match
        // the position, corner, size and colour layout used by writeVertex.
        val stride = FLOATS_PER_VERTEX * BYTES_PER_FLOAT
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, stride, 0)
        GLES20.glEnableVertexAttribArray(aCorner)
        GLES20.glVertexAttribPointer(aCorner, 2, GLES20.GL_FLOAT, false, stride, 3 * BYTES_PER_FLOAT)
        GLES20.glEnableVertexAttribArray(aSizePx)
        GLES20.glVertexAttribPointer(aSizePx, 1, GLES20.GL_FLOAT, false, stride, 5 * BYTES_PER_FLOAT)
        GLES20.glEnableVertexAttribArray(aColor)
        GLES20.glVertexAttribPointer(aColor, 4, GLES20.GL_FLOAT, false, stride, 6 * BYTES_PER_FLOAT)

        // Pass 1 — outline: same quads, slightly larger, one colour.
        GLES20.glUniform1f(uOutlinePass, 1f)
        // 2 px wider in total means 1 px of outline shows on each side of the fill.
        GLES20.glUniform1f(uSizeAddPx, 2f)
        // One draw per marker is needed because uSelected is a uniform and must change between the
        // selected marker and the rest. Drawing every outline before any fill keeps outlines from
        // covering a neighbour's fill.
        for (range in ranges) {
            // In this pass the shader always uses the outline colour, whatever uSelected is;
            // selection only changes the size here.
            GLES20.glUniform1f(uSelected, if (range.id == selectedId) 1f else 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, range.startVertex, VERTICES_PER_MARKER)
        }
        // Pass 2 — the fill on top.
        GLES20.glUniform1f(uOutlinePass, 0f)
        GLES20.glUniform1f(uSizeAddPx, 0f)
        for (range in ranges) {
            GLES20.glUniform1f(uSelected, if (range.id == selectedId) 1f else 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, range.startVertex, VERTICES_PER_MARKER)
        }

        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aCorner)
        GLES20.glDisableVertexAttribArray(aSizePx)
        GLES20.glDisableVertexAttribArray(aColor)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Depth testing and depth writes are switched back on; blending is left enabled.
        GLES20.glDepthMask(true)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    private fun rebuild(items: List<SceneItem>) {
        // Only the first point of each item is used as its position; items without points are
        // dropped so first() cannot throw.
        val nodes = items.filter { NodeMarkerSize.isMarkerKind(it.kind) && it.points.isNotEmpty() }
        if (nodes.isEmpty()) {
            vertexCount = 0
            ranges = emptyList()
            return
        }
        // For example, three markers need 3 × 4 × 10 = 120 floats.
        val out = FloatArray(nodes.size * VERTICES_PER_MARKER * FLOATS_PER_VERTEX)
        var write = 0
        var vertex = 0
        val rangeList = ArrayList<MarkerRange>(nodes.size)
        for (node in nodes) {
            val pos = node.points.first()
            val color = rgbaOf(node.colorArgb)
            // The pixel size comes from NodeMarkerSize.px; when the marker is selected, the shader
            // replaces it with uSelectedSizePx.
            val sizePx = NodeMarkerSize.px(node.kind, node.id, false).toFloat()
            // The four vertices share position, size and colour and differ only in corner, which
            // the shader spreads out in screen space.
            for (corner in CORNERS) {
                write = writeVertex(out, write, pos, corner[0], corner[1], sizePx, color)
            }
            // startVertex grows by 4 per marker, so the second marker starts at vertex 4 and the
            // third at 8.
            rangeList.add(MarkerRange(node.id, vertex))
            vertex += VERTICES_PER_MARKER
        }
        ranges = rangeList
        vertexCount = nodes.size * VERTICES_PER_MARKER
        upload(out, write)
    }

    private fun upload(data: FloatArray, length: Int) {
        // The buffer is generated on the first upload after surface creation and reused
        // afterwards. glBufferData reallocates its storage on every rebuild, so the list may grow
        // or shrink.
        if (vbo == 0) {
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            vbo = ids[0]
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo)
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            length * BYTES_PER_FLOAT,
            directFloatBuffer(data, length),
            GLES20.GL_DYNAMIC_DRAW,
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    private data class MarkerRange(val id: String, val startVertex: Int)

    private companion object {
        const val VERTICES_PER_MARKER = 4
        const val BYTES_PER_FLOAT = 4
        // pos xyz, corner xy, sizePx, rgba
        const val FLOATS_PER_VERTEX = 10

        /**
         * This order forms a two-triangle strip covering the square from -1 to 1. Swapping the
         * last two corners would give crossed triangles instead of a square.
         */
        val CORNERS = arrayOf(
            floatArrayOf(-1f, -1f),
            floatArrayOf(1f, -1f),
            floatArrayOf(-1f, 1f),
            floatArrayOf(1f, 1f),
        )
        // Dark translucent outline and cyan tint for the selected node.
        val OUTLINE_RGBA = rgbaOf(0xCC0E1418.toInt())
        val HIGHLIGHT_RGBA = rgbaOf(0xFF00E5FF.toInt())

        /**
         * Converts a packed ARGB int into the RGBA float order the shader expects. For example,
         * 0x80FF0000 gives 1, 0, 0 and about 0.502.
         */
        fun rgbaOf(argb: Int): FloatArray = floatArrayOf(
            ((argb shr 16) and 0xFF) / 255f,
            ((argb shr 8) and 0xFF) / 255f,
            (argb and 0xFF) / 255f,
            ((argb ushr 24) and 0xFF) / 255f,
        )

        /**
         * Writes one interleaved vertex of FLOATS_PER_VERTEX floats at offset and returns the next
         * free offset, which rebuild passes into the following call.
         */
        fun writeVertex(
            out: FloatArray,
            offset: Int,
            pos: SceneSpan3,
            cornerX: Float,
            cornerY: Float,
            sizePx: Float,
            color: FloatArray,
        ): Int {
            var i = offset
            out[i++] = pos.x.toFloat()
            out[i++] = pos.y.toFloat()
            out[i++] = pos.z.toFloat()
            out[i++] = cornerX
            out[i++] = cornerY
            out[i++] = sizePx
            out[i++] = color[0]
            out[i++] = color[1]
            out[i++] = color[2]
            out[i++] = color[3]
            return i
        }

        /**
         * The buffer is direct and in native byte order so GL reads the floats as stored.
         * position(0) rewinds after put so glBufferData reads from the first float.
         */
        fun directFloatBuffer(values: FloatArray, count: Int): FloatBuffer =
            ByteBuffer.allocateDirect(count * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .apply {
                    put(values, 0, count)
                    position(0)
                }

        // Vertices behind the camera are pushed outside the clip volume
        // instead of mirroring into view.
        const val VERTEX_SHADER = """
            precision highp float;
            attribute vec3 aPos;
            attribute vec2 aCorner;
            attribute float aSizePx;
            attribute vec4 aColor;
            uniform mat4 uMvp;
            uniform vec2 uViewport;
            uniform float uSelected;
            uniform float uSelectedSizePx;
            uniform float uSizeAddPx;
            uniform vec4 uHighlight;
            uniform mediump float uOutlinePass;
            uniform vec4 uOutlineColor;
            varying vec2 vCorner;
            varying vec4 vColor;
            void main() {
                vec4 clip = uMvp * vec4(aPos, 1.0);
                float sizePx = mix(aSizePx, uSelectedSizePx, uSelected) + uSizeAddPx;
                vec2 offsetNdc = aCorner * (sizePx * 0.5) * 2.0 / uViewport;
                gl_Position = clip.w > 1e-6
                    ? clip + vec4(offsetNdc * clip.w, 0.0, 0.0)
                    : vec4(2.0, 2.0, 2.0, 1.0);
                vCorner = aCorner;
                vColor = mix(mix(aColor, uHighlight, uSelected), uOutlineColor, uOutlinePass);
            }
        """

        // The fill pass gets a slight inner bevel towards the centre.
        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform float uAlpha;
            uniform float uOutlinePass;
            varying vec2 vCorner;
            varying vec4 vColor;
            void main() {
                float r = length(vCorner);
                if (r > 1.0) discard;
                vec3 rgb = vColor.rgb;
                if (uOutlinePass < 0.5) {
                    rgb = mix(rgb, vec3(1.0), 0.2 * (1.0 - r));
                }
                float edge = 1.0 - smoothstep(0.85, 1.0, r);
                gl_FragColor = vec4(rgb, vColor.a * uAlpha * edge);
            }
        """

        /**
         * The vertex shader moves each corner by half the marker size in pixels, at 2/uViewport
         * NDC per pixel, scaled by clip.w so the offset survives the perspective divide. For
         * example, a 10 px marker in a 1000 px wide viewport gets ±0.01 in NDC x, which is 5 px
         * each way. Returns 0 on any compile or link failure.
         */
        fun buildProgram(): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER) ?: return 0
            // The fragment shader discards anything beyond radius 1 of the interpolated corner,
            // which makes the quad round. It fades alpha over the outer 15% of the radius. In the
            // fill pass it also lightens toward white, by 20% at the centre down to none at the
            // rim.
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER) ?: return 0
            val p = GLES20.glCreateProgram()
            GLES20.glAttachShader(p, vs)
            GLES20.glAttachShader(p, fs)
            GLES20.glLinkProgram(p)
            val status = IntArray(1)
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
            // The shaders remain attached after deletion and are freed together with the program.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            if (status[0] == 0) {
                GLES20.glDeleteProgram(p)
                return 0
            }
            return p
        }

        /**
         * Returns null rather than 0 so buildProgram can stop early with the elvis operator; a
         * shader that fails to compile is deleted before returning.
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
    }
}
