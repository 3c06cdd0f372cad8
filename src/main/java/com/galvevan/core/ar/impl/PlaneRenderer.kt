/*
 * Draws the detected planes as see-through filled polygons over the camera image.
 * `createOnGlThread` must run first: it links the shader and caches the attribute and uniform
 * locations that `draw` uses. Each frame, `draw` calls `buildVertices`, which turns every plane
 * polygon into world-space triangles in the shared `vertices` array. `draw` then copies that array
 * into the direct `vertexBuffer` and issues a single `GL_TRIANGLES` call using the camera's
 * view-projection matrix.
 */
package com.galvevan.core.ar.impl

import android.opengl.GLES30
import android.opengl.Matrix
import com.google.ar.core.Camera
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import java.nio.FloatBuffer

/**
 * 简易平面渲染：绘制已检测到的地平面多边形，半透明覆盖在真实地面上，
 * 让用户能看出系统识别出的平面范围。
 *
 * 实现要点：
 * - 把每个平面多边形（XZ 平面的 2D 点）通过扇形三角化为世界坐标三角形顶点，
 *   一次性提交给 GL_TRIANGLES 绘制；
 * - 关闭深度测试与深度写入、开启 alpha 混合，使其以半透明覆盖；
 * - 依赖最新一帧的 Camera 矩阵。
 */
class PlaneRenderer {

    private companion object {
        const val VERTEX_SHADER = """
            uniform mat4 u_ViewProj;
            attribute vec3 a_Position;
            void main() {
                gl_Position = u_ViewProj * vec4(a_Position, 1.0);
            }
        """

        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform vec4 u_Color;
            void main() {
                gl_FragColor = u_Color;
            }
        """

        /** 预分配的最大顶点容量；超出则截断，避免每帧反复分配 */
        const val MAX_VERTICES = 16384
    }

    /**
     * All stay 0 until `createOnGlThread` sets them on the GL thread, so `draw` must not run
     * before it.
     */
    private var program = 0
    private var positionHandle = 0
    private var viewProjectionHandle = 0
    private var colorHandle = 0

    /**
     * CPU-side staging array holding up to MAX_VERTICES xyz triples; `buildVertices` fills it from
     * index 0 each frame, and only the first `vertexCount * 3` floats are valid.
     */
    private val vertices = FloatArray(MAX_VERTICES * 3)
    private val vertexBuffer = createDirectFloatBuffer(MAX_VERTICES * 3)
    private var vertexCount = 0

    // 复用的临时点，避免每帧分配
    private val tmpPoint = FloatArray(3)

    /** 在 GL 线程创建 Shader Program */
    fun createOnGlThread() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionHandle = GLES30.glGetAttribLocation(program, "a_Position")
        viewProjectionHandle = GLES30.glGetUniformLocation(program, "u_ViewProj")
        colorHandle = GLES30.glGetUniformLocation(program, "u_Color")
    }

    /**
     * 绘制当前追踪中的平面集合。
     */
    fun draw(camera: Camera, planes: Collection<Plane>) {
        // With no usable polygon there is nothing to draw, so GL state is left untouched.
        vertexCount = buildVertices(planes)
        if (vertexCount == 0) {
            return
        }

        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)
        val viewProjection = FloatArray(16)
        camera.getViewMatrix(viewMatrix, 0)
        // The near and far planes (0.05 and 100) set the clip range passed to the shader.
        camera.getProjectionMatrix(projectionMatrix, 0, 0.05f, 100f)
        // The product is projection × view, so the view transform applies to a vertex first.
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)

        // 半透明面：关闭深度测试与深度写入，开启 alpha 混合
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthMask(false)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(viewProjectionHandle, 1, false, viewProjection, 0)
        GLES30.glUniform4f(colorHandle, 0.3f, 0.7f, 1.0f, 0.16f) // 柔和的蓝色半透明

        // Write from the start, then rewind so `glVertexAttribPointer` reads from float 0.
        vertexBuffer.position(0)
        vertexBuffer.put(vertices, 0, vertexCount * 3)
        vertexBuffer.position(0)
        GLES30.glEnableVertexAttribArray(positionHandle)
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer)

        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, vertexCount)

        GLES30.glDisableVertexAttribArray(positionHandle)
        // Restores depth writes and turns blending off again; the depth test stays disabled after
        // the draw.
        GLES30.glDepthMask(true)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    /**
     * 把所有平面的 2D 多边形扇形三角化为世界坐标三角形顶点。
     *
     * @return 写入 vertices 的顶点数
     */
    private fun buildVertices(planes: Collection<Plane>): Int {
        var index = 0
        for (plane in planes) {
            val polygon: FloatBuffer = plane.polygon ?: continue
            // The polygon holds (x, z) pairs, so the point count is half the buffer limit.
            val pointCount = polygon.limit() / 2
            if (pointCount < 3) continue
            val pose = plane.centerPose
            // 扇形三角化：以第 0 个顶点为扇心
            for (i in 1 until pointCount - 1) {
                // Each triangle needs 9 floats. If they don't fit, the remaining triangles of
                // every plane are dropped and the vertex count reached so far is returned.
                if (index + 9 > vertices.size) return index / 3
                index = appendPoint(index, pose, polygon[0], polygon[1])
                index = appendPoint(index, pose, polygon[i * 2], polygon[i * 2 + 1])
                index = appendPoint(index, pose, polygon[(i + 1) * 2], polygon[(i + 1) * 2 + 1])
            }
        }
        return index / 3
    }

    /**
     * Lifts a local (x, z) point to (x, 0, z) on the plane and maps it to world space through the
     * plane's centre pose. It writes three floats at `index` and returns the next free index.
     * Reusing `tmpPoint` avoids an allocation per vertex.
     */
    private fun appendPoint(index: Int, pose: Pose, localX: Float, localZ: Float): Int {
        // polygon 是平面局部坐标系（X-Z）内的 2D 点
        tmpPoint[0] = localX
        tmpPoint[1] = 0f
        tmpPoint[2] = localZ
        pose.transformPoint(tmpPoint)
        vertices[index] = tmpPoint[0]
        vertices[index + 1] = tmpPoint[1]
        vertices[index + 2] = tmpPoint[2]
        return index + 3
    }
}
