/*
 * Renders AR overlay items (tubes, pins and cube markers) with its own GLES 3.0 program and a
 * single vertex buffer. syncContent turns each item into triangles through MeshBuilder and passes
 * per-item positions and normals to BatchPlanner. It then interleaves them into one VBO in the
 * planner's merge order. draw binds that VBO once and issues one glDrawArrays per colour batch,
 * changing only u_Color between calls. createOnGlThread must run first, and all three entry points
 * touch GL objects, so they belong on the same GL thread.
 */
package com.galvevan.core.ar.impl

import android.opengl.GLES30
import android.opengl.Matrix
import com.google.ar.core.Camera
import com.galvevan.core.ar.api.OverlayItem
import com.galvevan.core.ar.api.OverlayKind
import com.galvevan.core.ar.impl.render.BatchPlanner
import com.galvevan.core.common.math.Vec3
import com.galvevan.core.common.math.cross
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * AR 覆盖层渲染器（自带 GLES30 资源）。
 *
 * - 覆盖层各项按 [BatchPlanner] 合并为一个连续 VBO（6 float/顶点），
 *   每个颜色批一次 glDrawArrays，fragment 着色使用单一 `u_Color`。
 * - 内容版本未变时复用合并 VBO。
 * - 矩阵数组复用。
 */
class OverlayRenderer {

    /**
     * Attribute and uniform locations are looked up once in createOnGlThread. They stay 0 until
     * then and only apply to the program created there.
     */
    private var program = 0
    private var vbo = 0
    private var positionHandle = 0
    private var normalHandle = 0
    private var viewProjectionHandle = 0
    private var viewHandle = 0
    private var colorHandle = 0
    private var lightDirectionHandle = 0
    private var ambientHandle = 0
    private var depthUvTransformHandle = 0
    private var depthTextureHandle = 0
    private var occlusionEnabledHandle = 0
    private var viewportHandle = 0

    /** 当前内容的合并批。 */
    private var batches: List<BatchPlanner.MergedBatch> = emptyList()
    /**
     * plan is called once per content version. The batches it returns address vertex ranges in the
     * merged VBO built from that same plan.
     */
    private val planner = BatchPlanner()
    /** 已缓存的内容版本；-1 表示尚未构建。 */
    private var cachedVersion = -1L
    // Camera#getViewMatrix/#getProjectionMatrix 按列主序写入（OpenGL 约定），
    // 这里存放「原始写入值」，不要与 GL uniform 的 transpose 标志混淆。
    private val view = FloatArray(16)
    /**
     * These are filled by draw every frame, and viewProjection holds projection × view. The arrays
     * are reused, so draw allocates nothing.
     */
    private val projection = FloatArray(16)
    private val viewProjection = FloatArray(16)
    /**
     * Scratch out-parameter array for glGenBuffers and glDeleteBuffers.
     */
    private val vboIds = IntArray(1)

    /**
     * Needs a current GL context. vbo is zeroed without glDeleteBuffers, so the next uploadMerged
     * frees no earlier name. Resetting cachedVersion makes the next syncContent rebuild for any
     * version other than -1.
     */
    fun createOnGlThread() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionHandle = GLES30.glGetAttribLocation(program, "a_Position")
        normalHandle = GLES30.glGetAttribLocation(program, "a_Normal")
        viewProjectionHandle = GLES30.glGetUniformLocation(program, "u_ViewProj")
        viewHandle = GLES30.glGetUniformLocation(program, "u_View")
        colorHandle = GLES30.glGetUniformLocation(program, "u_Color")
        lightDirectionHandle = GLES30.glGetUniformLocation(program, "u_LightDir")
        ambientHandle = GLES30.glGetUniformLocation(program, "u_Ambient")
        depthUvTransformHandle = GLES30.glGetUniformLocation(program, "u_DepthUvTransform")
        depthTextureHandle = GLES30.glGetUniformLocation(program, "u_DepthTexture")
        occlusionEnabledHandle = GLES30.glGetUniformLocation(program, "u_OcclusionEnabled")
        viewportHandle = GLES30.glGetUniformLocation(program, "u_Viewport")
        vbo = 0
        batches = emptyList()
        cachedVersion = -1L
    }

    /** 内容版本变化时，由 GL 线程重建合并 VBO 与批列表。 */
    fun syncContent(items: List<OverlayItem>, version: Long) {
        // The version is the only change check, so a different item list passed with the same
        // version is ignored. The version is recorded before building, so a list that yields no
        // geometry still counts as built.
        if (version == cachedVersion) return
        cachedVersion = version
        // 每个 item 先各自几何化，再交给 BatchPlanner 做合并（同色一次绘制）。
        val sources = ArrayList<BatchPlanner.Source>(items.size)
        for (item in items) {
            val mesh = MeshBuilder()
            when (item.kind) {
                // TUBE and PIN share the same tube geometry. MARKER uses only the first point as
                // the cube centre and radiusM as its half-extent, and adds nothing when points is
                // empty.
                OverlayKind.TUBE, OverlayKind.PIN -> mesh.addTube(item.points, item.radiusM, item.closure)
                OverlayKind.MARKER -> item.points.firstOrNull()?.let { mesh.addCube(it, item.radiusM) }
            }
            // Items with no vertices are left out: fewer than two points, a non-positive tube
            // radius, only degenerate segments, or a marker without points. Source indices seen by
            // the planner therefore need not match item indices.
            if (mesh.vertexCount > 0) {
                sources.add(BatchPlanner.Source(item.colorArgb, mesh.positions(), mesh.normals()))
            }
        }
        // Batches are replaced before upload. For an empty plan uploadMerged leaves vbo at 0, so
        // draw returns early.
        val plan = planner.plan(sources)
        batches = plan.batches
        uploadMerged(plan, sources)
    }

    /**
     * Any previous buffer is deleted first, so at most one VBO is alive. The float buffer is sized
     * from plan.totalFloatCount, so that count must equal six floats per vertex over the sources
     * in mergeOrder, or put overruns it.
     */
    private fun uploadMerged(plan: BatchPlanner.Plan, sources: List<BatchPlanner.Source>) {
        if (vbo != 0) {
            vboIds[0] = vbo
            GLES30.glDeleteBuffers(1, vboIds, 0)
            vbo = 0
        }
        if (plan.isEmpty) return
        // 6 float/顶点 interleaved: [x,y,z][nx,ny,nz]
        val buffer = createDirectFloatBuffer(plan.totalFloatCount)
        for (s in plan.mergeOrder) {
            val pos = sources[s].positions
            val nrm = sources[s].normals
            var p = 0
            // positions and normals have equal length at three floats per vertex, so p indexes
            // both arrays; a 36-vertex source writes 216 floats.
            while (p < pos.size) {
                buffer.put(pos[p])
                buffer.put(pos[p + 1])
                buffer.put(pos[p + 2])
                buffer.put(nrm[p])
                buffer.put(nrm[p + 1])
                buffer.put(nrm[p + 2])
                p += 3
            }
        }
        // Rewinds so glBufferData reads from the start of the buffer.
        buffer.position(0)
        GLES30.glGenBuffers(1, vboIds, 0)
        vbo = vboIds[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // The size is in bytes, four per float, so 216 floats upload as 864 bytes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, plan.totalFloatCount * 4, buffer, GLES30.GL_STATIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
    }

    /**
     * @param occlusion 深度遮挡参数（纹理 + UV 变换）；null 表示不做深度遮挡。
     */
    fun draw(camera: Camera, lightIntensity: Float, occlusion: OcclusionParams?, viewportWidth: Int, viewportHeight: Int) {
        // There is nothing to draw until syncContent has uploaded a non-empty plan.
        if (batches.isEmpty() || vbo == 0) return

        camera.getViewMatrix(view, 0)
        // Near and far clip planes at 0.05 and 100.
        camera.getProjectionMatrix(projection, 0, 0.05f, 100f)
        // The argument order yields projection × view for column-major arrays, matching transpose
        // false in the uniform uploads below.
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0)

        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(true)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // With culling off, tube walls, caps and cube faces show from both sides whatever their
        // winding. Blending applies the colour alpha and the occlusion fade computed in the
        // fragment shader.
        GLES30.glDisable(GLES30.GL_CULL_FACE)

        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(viewProjectionHandle, 1, false, viewProjection, 0)
        GLES30.glUniformMatrix4fv(viewHandle, 1, false, view, 0)
        // The light direction is a fixed vector in the same space as the untransformed vertex
        // normals. Ambient runs from 0.35 at intensity 0 to 0.7 at intensity 1.
        GLES30.glUniform3f(lightDirectionHandle, 0.25f, 1.0f, -0.35f)
        GLES30.glUniform1f(ambientHandle, 0.35f + lightIntensity * 0.35f)
        GLES30.glUniform2f(viewportHandle, viewportWidth.toFloat(), viewportHeight.toFloat())
        // With occlusion, the depth texture is bound to unit 0, and uvTransform maps screen NDC to
        // depth-texture UV. The shader tests the float flag against 0.5.
        if (occlusion != null) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, occlusion.depthTextureId)
            GLES30.glUniform1i(depthTextureHandle, 0)
            GLES30.glUniformMatrix3fv(depthUvTransformHandle, 1, false, occlusion.uvTransform, 0)
            GLES30.glUniform1f(occlusionEnabledHandle, 1f)
        } else {
            GLES30.glUniform1f(occlusionEnabledHandle, 0f)
        }

        // Both attributes read one buffer with a 24-byte stride: positions at offset 0 and normals
        // 12 bytes in.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glEnableVertexAttribArray(positionHandle)
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, STRIDE_BYTES, POSITION_OFFSET_BYTES)
        GLES30.glEnableVertexAttribArray(normalHandle)
        GLES30.glVertexAttribPointer(normalHandle, 3, GLES30.GL_FLOAT, false, STRIDE_BYTES, NORMAL_OFFSET_BYTES)

        // 合并批：每个颜色批一次绘制。
        val batchCount = batches.size
        // Each batch is a contiguous vertex range drawn in one colour.
        for (i in 0 until batchCount) {
            val batch = batches[i]
            val color = batch.colorArgb
            // Colour is packed ARGB, so 0x80FF0000 gives r 1, g 0, b 0 and alpha 128/255 ≈ 0.5.
            GLES30.glUniform4f(
                colorHandle,
                ((color shr 16) and 0xFF) / 255f,
                ((color shr 8) and 0xFF) / 255f,
                (color and 0xFF) / 255f,
                ((color ushr 24) and 0xFF) / 255f,
            )
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, batch.firstVertex, batch.vertexCount)
        }

        // Attribute arrays and the buffer binding are cleared. Depth test and blending are left
        // disabled, whatever they were before the call.
        GLES30.glDisableVertexAttribArray(positionHandle)
        GLES30.glDisableVertexAttribArray(normalHandle)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    /**
     * 顺序追加管线/标记几何，按 position + normal 交错存入 [data]（6 float/顶点）。
     */
    private class MeshBuilder {
        /**
         * Starts with room for 256 vertices; size counts floats, not vertices.
         */
        private var data = FloatArray(256 * 6)
        private var size = 0

        val vertexCount: Int get() = size / 6

        private fun addVertex(p: Vec3, n: Vec3) {
            // Doubling once always makes room for six more floats, because the capacity is a
            // multiple of six and never below it.
            if (size + 6 > data.size) data = data.copyOf(data.size * 2)
            data[size++] = p.x
            data[size++] = p.y
            data[size++] = p.z
            data[size++] = n.x
            data[size++] = n.y
            data[size++] = n.z
        }

        private fun addTriangle(p0: Vec3, n0: Vec3, p1: Vec3, n1: Vec3, p2: Vec3, n2: Vec3) {
            addVertex(p0, n0)
            addVertex(p1, n1)
            addVertex(p2, n2)
        }

        /**
         * A quad becomes triangles (p0,p1,p2) and (p0,p2,p3), six vertices sharing the p0–p2
         * diagonal.
         */
        private fun addQuad(p0: Vec3, n0: Vec3, p1: Vec3, n1: Vec3, p2: Vec3, n2: Vec3, p3: Vec3, n3: Vec3) {
            addTriangle(p0, n0, p1, n1, p2, n2)
            addTriangle(p0, n0, p2, n2, p3, n3)
        }

        /** 沿 [points] 逐段生成圆截面 tube；[closure] 为 true 时每段两端加封口。 */
        fun addTube(points: List<Vec3>, radius: Float, closure: Boolean) {
            // Each segment is an independent cylinder with no joint geometry between segments. Per
            // segment it writes 14 quads (84 vertices), plus 84 cap vertices when closure is true;
            // three points without closure give 168 vertices.
            if (points.size < 2 || radius <= 0f) return
            for (i in 0 until points.size - 1) {
                val a = points[i]
                val b = points[i + 1]
                val axis = b - a
                if (axis.length() < 1e-5f) continue
                val tangent = axis.normalized()
                // Switches to the X axis when the segment is nearly vertical, so the cross product
                // below never nears zero length.
                val referenceUp = if (abs(tangent.y) > 0.99f) Vec3(1f, 0f, 0f) else Vec3(0f, 1f, 0f)
                val side = cross(referenceUp, tangent).normalized()
                // tangent and side are unit and perpendicular, so up is already unit length and
                // the three form an orthonormal frame for the ring.
                val up = cross(tangent, side)
                // 圆截面：SEGMENTS 等分周向
                val normals = Array(SEGMENTS) { s ->
                    val theta = (2.0 * PI * s / SEGMENTS).toFloat()
                    // Each unit direction is both the outward vertex normal and, scaled by radius,
                    // the ring offset. s = 0 lies along side, and steps are 2π/14 apart.
                    side * cos(theta) + up * sin(theta)
                }
                val a0 = ArrayList<Vec3>(SEGMENTS)
                val b0 = ArrayList<Vec3>(SEGMENTS)
                for (s in 0 until SEGMENTS) {
                    a0.add(a + normals[s] * radius)
                    b0.add(b + normals[s] * radius)
                }
                for (s in 0 until SEGMENTS) {
                    // Wraps the last ring vertex back to the first to close the wall.
                    val next = (s + 1) % SEGMENTS
                    addQuad(a0[s], normals[s], a0[next], normals[next], b0[next], normals[next], b0[s], normals[s])
                }
                if (closure) {
                    for (s in 0 until SEGMENTS) {
                        val next = (s + 1) % SEGMENTS
                        // Caps are triangle fans around the segment end points, facing −tangent at
                        // a and +tangent at b with opposite winding.
                        addTriangle(a, tangent * -1f, a0[next], tangent * -1f, a0[s], tangent * -1f)
                        addTriangle(b, tangent, b0[s], tangent, b0[next], tangent)
                    }
                }
            }
        }

        /** 以 [center] 为中心、半边长 [halfExtent]（至少 0.01）的立方体标记。 */
        fun addCube(center: Vec3, halfExtent: Float) {
            // The clamp means a zero or negative radiusM still gives a cube 0.02 across. Six faces
            // of six vertices give 36 vertices.
            val h = max(halfExtent, 0.01f)
            val x0 = center.x - h; val x1 = center.x + h
            val y0 = center.y - h; val y1 = center.y + h
            val z0 = center.z - h; val z1 = center.z + h
            val rx = Vec3(1f, 0f, 0f); val ry = Vec3(0f, 1f, 0f); val rz = Vec3(0f, 0f, 1f)
            addQuad(Vec3(x0, y1, z0), ry, Vec3(x1, y1, z0), ry, Vec3(x1, y1, z1), ry, Vec3(x0, y1, z1), ry)
            addQuad(Vec3(x0, y0, z1), ry * -1f, Vec3(x1, y0, z1), ry * -1f, Vec3(x1, y0, z0), ry * -1f, Vec3(x0, y0, z0), ry * -1f)
            addQuad(Vec3(x1, y0, z0), rx, Vec3(x1, y1, z0), rx, Vec3(x1, y1, z1), rx, Vec3(x1, y0, z1), rx)
            addQuad(Vec3(x0, y0, z1), rx * -1f, Vec3(x0, y1, z1), rx * -1f, Vec3(x0, y1, z0), rx * -1f, Vec3(x0, y0, z0), rx * -1f)
            addQuad(Vec3(x0, y0, z1), rz, Vec3(x1, y0, z1), rz, Vec3(x1, y1, z1), rz, Vec3(x0, y1, z1), rz)
            addQuad(Vec3(x1, y0, z0), rz * -1f, Vec3(x0, y0, z0), rz * -1f, Vec3(x0, y1, z0), rz * -1f, Vec3(x1, y1, z0), rz * -1f)
        }

        /** 提取各顶点的位置分量。 */
        fun positions(): FloatArray {
            // size/2 is three floats per vertex, so 10 vertices occupy 60 floats and yield a
            // 30-float array.
            val out = FloatArray(size / 2)
            var o = 0
            var s = 0
            while (s < size) { out[o++] = data[s]; out[o++] = data[s + 1]; out[o++] = data[s + 2]; s += 6 }
            return out
        }

        /** 提取各顶点的法线分量。 */
        fun normals(): FloatArray {
            val out = FloatArray(size / 2)
            var o = 0
            // Starting at offset 3 reads the normal half of each six-float vertex.
            var s = 3
            while (s < size) { out[o++] = data[s]; out[o++] = data[s + 1]; out[o++] = data[s + 2]; s += 6 }
            return out
        }
    }

    private companion object {
        // 管线圆截面的周向分段数。
        const val SEGMENTS = 14
        /**
         * Must match the interleave written by uploadMerged and MeshBuilder: 24 bytes per vertex,
         * normals 12 bytes in.
         */
        const val STRIDE_BYTES = 6 * 4 // 6 float/顶点
        const val POSITION_OFFSET_BYTES = 0
        const val NORMAL_OFFSET_BYTES = 3 * 4

        /**
         * Positions are already in world space, so there is no model matrix. The view-space
         * position is passed on for the fragment shader's depth comparison.
         */
        const val VERTEX_SHADER = """
            #version 300 es
            uniform mat4 u_ViewProj;
            uniform mat4 u_View;
            in vec3 a_Position;
            in vec3 a_Normal;
            out mediump vec3 v_Normal;
            out highp vec3 v_ViewPosition;
            void main() {
                vec4 worldPosition = vec4(a_Position, 1.0);
                v_ViewPosition = (u_View * worldPosition).xyz;
                v_Normal = a_Normal;
                gl_Position = u_ViewProj * worldPosition;
            }
        """

        /**
         * Shading is ambient plus one diffuse term applied to rgb only. Alpha is u_Color.a, scaled
         * by depthVisibility when occlusion is on and the depth UV lies within [0,1]. View space
         * looks down −z, so −z × 1000 turns the fragment distance into the millimetre scale used
         * for the depth sample.
         */
        const val FRAGMENT_SHADER = """
            #version 300 es
            precision mediump float;
            precision highp int;
            uniform vec4 u_Color;
            uniform vec3 u_LightDir;
            uniform float u_Ambient;
            uniform float u_OcclusionEnabled;
            uniform highp vec2 u_Viewport;
            uniform highp usampler2D u_DepthTexture;
            uniform highp mat3 u_DepthUvTransform;
            in mediump vec3 v_Normal;
            in highp vec3 v_ViewPosition;
            out vec4 fragColor;

            float inverseLerp(float v, float minValue, float maxValue) {
                return clamp((v - minValue) / (maxValue - minValue), 0.0, 1.0);
            }

            // 官方开发者指南的软衰减遮挡：0.0 完全遮挡、1.0 完全可见；
            // 近/远门限用于屏蔽无效值（0 表示无深度数据）与远距噪声。
            float depthVisibility(float depthMm, float assetDepthMm) {
                const float kDepthTolerancePerMm = 0.015;
                float visibilityOcclusion = clamp(
                    0.5 * (depthMm - assetDepthMm) / (kDepthTolerancePerMm * assetDepthMm) + 0.5,
                    0.0, 1.0);
                float visibilityDepthNear = 1.0 - inverseLerp(depthMm, 150.0, 200.0);
                float visibilityDepthFar = inverseLerp(depthMm, 7500.0, 8000.0);
                return max(max(visibilityOcclusion, 0.0),
                           max(visibilityDepthNear, visibilityDepthFar));
            }

            void main() {
                float diffuse = max(dot(normalize(v_Normal), normalize(u_LightDir)), 0.0);
                float shade = u_Ambient + (1.0 - u_Ambient) * diffuse;
                float alpha = u_Color.a;

                if (u_OcclusionEnabled > 0.5) {
                    // gl_FragCoord（窗口坐标，原点左下）→ NDC，与 transformCoordinates2d 的
                    // OPENGL_NORMALIZED_DEVICE_COORDINATES 一致；显示旋转/裁剪已在 UV 变换中处理。
                    vec2 screenNdc = vec2(
                        gl_FragCoord.x / u_Viewport.x * 2.0 - 1.0,
                        gl_FragCoord.y / u_Viewport.y * 2.0 - 1.0);
                    vec2 depthUv = (u_DepthUvTransform * vec3(screenNdc, 1.0)).xy;
                    if (depthUv.x >= 0.0 && depthUv.x <= 1.0 &&
                        depthUv.y >= 0.0 && depthUv.y <= 1.0) {
                        float assetDepthMm = -v_ViewPosition.z * 1000.0;
                        float depthMm = float(texture(u_DepthTexture, depthUv).r);
                        alpha *= depthVisibility(depthMm, assetDepthMm);
                    }
                }
                fragColor = vec4(u_Color.rgb * shade, alpha);
            }
        """
    }
}
