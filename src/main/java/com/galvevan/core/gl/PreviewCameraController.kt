/*
 * Holds one preview camera in a StateFlow and changes it from screen gestures: rotate turns pixel
 * deltas into azimuth and pitch, zoom divides the focus distance, and pan slides the focus point
 * across the horizontal plane. Every write, including set and reset, goes through store, which
 * runs constrained with the constructor's pitch and distance bounds before publishing. Observers
 * of current therefore only see bounded cameras. Each gesture reads the latest value and builds on
 * it, so calls add up in the order they are made.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.ranges.coerceIn

/**
 * 相机操控逻辑：
 *  - 旋转：[rotate]，水平位移调节方位角（屏幕 X）+ 垂直位移调节俯仰角（屏幕 Y）；
 *  - 缩放：[zoom]，调节相机距焦点的距离；
 *  - 平移：[pan]，沿相机视图方向在水平面内平移焦点；
 *  - 重置：[reset]。
 *
 * 状态以 Flow 暴露：UI 观察 [current]。
 */
class PreviewCameraController(
    initial: PreviewCamera,
    /** 水平旋转灵敏度（度/像素）。 */
    val rotateDegPerPx: Double = 0.25,
    /**
     * 垂直旋转灵敏度（度/像素）。水平分量改 azimuth、垂直分量改 pitch。
     */
    val pitchDegPerPx: Double = 0.25,
    /** 俯仰角下限（度）。 */
    val minPitchDeg: Double = 5.0,
    /** 俯仰角上限（度）。 */
    val maxPitchDeg: Double = 85.0,
    /** 焦点距离下限（米）。 */
    val minDistanceM: Double = 2.0,
    /** 焦点距离上限（米）。 */
    val maxDistanceM: Double = 20000.0,
) {
    /**
     * The starting camera is bounded once here, so reset always returns to a bounded view, even if
     * the caller passed out-of-range pitch or distance.
     */
    private val initialCamera = initial.constrained(
        minPitchDeg = minPitchDeg, maxPitchDeg = maxPitchDeg,
        minDistanceM = minDistanceM, maxDistanceM = maxDistanceM,
    )

    /**
     * This is the single source of state; it is only written in store.
     */
    private val _current = MutableStateFlow(initialCamera)

    /** 当前相机状态。 */
    val current: StateFlow<PreviewCamera> = _current.asStateFlow()

    /**
     * 旋转：水平位移改方位角（左右转动），竖直位移改俯仰角（上下转动）。
     * 俯仰角钳到 [minPitchDeg, maxPitchDeg]。
     */
    fun rotate(dxPx: Double, dyPx: Double): PreviewCamera {
        require(dxPx.isFinite() && dyPx.isFinite()) { "位移必须为有限值: ($dxPx, $dyPx)" }
        val c = _current.value
        // Example with the default 0.25°/px: pitch 80° and dyPx 40 gives 90°, which is clamped to
        // 85°. store applies the bounds again afterwards.
        val newPitch = (c.pitchDeg + dyPx * pitchDegPerPx)
            .coerceIn(minPitchDeg, maxPitchDeg)
        // Dragging right lowers azimuth; dxPx 40 turns it by -10°. Azimuth itself is not wrapped
        // or bounded here.
        return store(
            c.copy(
                azimuthDeg = c.azimuthDeg - dxPx * rotateDegPerPx,
                pitchDeg = newPitch,
            )
        )
    }

    /**
     * 缩放：factor > 1 放大（拉近，减小距离）；factor < 1 缩小（拉远）。
     *
     * `distance = distance / factor`，钳到 [minDistanceM, maxDistanceM] 后经 [store] 保存。
     */
    fun zoom(factor: Double): PreviewCamera {
        // Zero, negative and non-finite factors are rejected before the division below can yield
        // infinity or flip the sign.
        require(factor.isFinite() && factor > 0) { "缩放系数必须为正有限值: $factor" }
        val c = _current.value
        // Example: 100 m at factor 2 becomes 50 m; factor 0.001 gives 100000 m, clamped to 20000
        // m.
        val newDistance = (c.distanceM / factor)
            .coerceIn(minDistanceM, maxDistanceM)
        return store(c.copy(distanceM = newDistance))
    }

    /**
     * 平移：在水平面（XZ）内移动焦点 `target`，以 [camera] 为基准（默认当前相机）。
     *
     * 像素↔世界尺度：
     *   worldPerPixel = 2 · distance · tan(fovY/2) / viewportH
     *
     * 设 f 为 [forwardOf] 给出的视线方向（眼→焦点，单位向量），投到 XZ 平面：
     *   r = normalize(-f.z, f.x)（right = cross(f, +Y) 的水平分量）
     *   g = normalize(f.x, f.z)（视线方向的水平分量）
     *
     *   target.x += -dxPx · worldPerPixel · r.x + dyPx · worldPerPixel · g.x
     *   target.z += -dxPx · worldPerPixel · r.z + dyPx · worldPerPixel · g.z
     *
     * dx / dy 任一无穷大 / NaN，或 viewport 非正 / 非有限 → IAE。
     *
     * 平移**不改朝向**，故**不动 azimuth/pitch**，仅更新 target。
     */
    fun pan(
        dxPx: Double,
        dyPx: Double,
        viewportW: Double,
        viewportH: Double,
        camera: PreviewCamera = _current.value,
    ): PreviewCamera {
        require(dxPx.isFinite() && dyPx.isFinite()) { "位移必须为有限值: ($dxPx, $dyPx)" }
        require(viewportW.isFinite() && viewportW > 0 && viewportH.isFinite() && viewportH > 0) {
            "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
        }
        // An explicit camera is the base for the shift, but the result still replaces current.
        val c = camera

        // 视线方向 = (target - eye) 归一化。
        val f = forwardOf(c)
        // Forward (0, 0, -1) gives right (1, 0), so a positive dxPx moves the target toward -x.
        var rx = -f.z; var rz = f.x          // right = cross(f, +Y) = (-f.z, 0, f.x)
        // 单位化（竖直视线时水平分量≈0，则不缩放）
        val rl = Math.hypot(rx, rz); if (rl > 1e-12) { rx /= rl; rz /= rl }
        var fx = f.x; var fz = f.z           // 视线方向的水平投影
        val fl = Math.hypot(fx, fz); if (fl > 1e-12) { fx /= fl; fz /= fl }

        val distance = c.distanceM
        val fovRad = Math.toRadians(c.fovYDeg)
        // This is the world height seen at the focus distance: distance 100 m with fovY 60° gives
        // 200·tan 30° ≈ 115.47 m.
        val worldHalfH = distance * 2.0 * Math.tan(fovRad / 2.0)
        // With a 1000 px tall viewport that is about 0.1155 m per pixel, so a 100 px drag moves
        // about 11.55 m. viewportW is checked but not used for the scale.
        val worldPerPixel = worldHalfH / viewportH

        val dx = dxPx * worldPerPixel        // 屏幕 X 位移的世界长度
        val dy = dyPx * worldPerPixel        // 屏幕 Y 位移的世界长度

        // The right term is subtracted, so the scene follows the finger sideways, and a positive
        // dy moves the target along the horizontal view direction.
        val newTarget = SceneSpan3(
            x = c.target.x - dx * rx + dy * fx,
            y = c.target.y, // 高程不动
            z = c.target.z - dx * rz + dy * fz,
        )
        return store(c.copy(target = newTarget))
    }

    /** 直接设定相机（会被钳位）。 */
    fun set(camera: PreviewCamera): PreviewCamera = store(camera)

    /** 重置到构造时的初始视角。 */
    fun reset(): PreviewCamera = store(initialCamera)

    // ---- 内部辅助 ----
    private fun store(camera: PreviewCamera): PreviewCamera {
        val clamped = camera.constrained(
            minPitchDeg = minPitchDeg, maxPitchDeg = maxPitchDeg,
            minDistanceM = minDistanceM, maxDistanceM = maxDistanceM,
        )
        _current.value = clamped
        return clamped
    }

    /**
     * 相机前向量（眼→焦点，单位向量）：forward = (target - eye) / |…|。
     * 退化（长度近零）保底 (0, 0, -1)。
     */
    private fun forwardOf(c: PreviewCamera): SceneSpan3 {
        // The eye position comes from the camera itself, so the forward vector follows its
        // azimuth, pitch and distance.
        val eye = c.eye()
        val dx = c.target.x - eye.x
        val dy = c.target.y - eye.y
        val dz = c.target.z - eye.z
        // Nested hypot gives the 3D length sqrt(dx²+dy²+dz²).
        val len = Math.hypot(Math.hypot(dx, dy), dz)
        return if (len <= 1e-12) SceneSpan3(0.0, 0.0, -1.0) else SceneSpan3(dx / len, dy / len, dz / len)
    }

    private companion object { const val EPS = 1e-12 }
}
