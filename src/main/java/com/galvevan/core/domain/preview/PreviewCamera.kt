/*
 * Provides free vector arithmetic on SceneSpan3 and a few small scene helpers: vertical scaling of
 * bounds, a camera frame built from eye and target, decimal rounding and azimuth wrapping. basis
 * is composed from sub, cross, length and normalize, so changing their component order or zero
 * handling changes the camera frame.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.VerticalScale
import java.math.BigDecimal
import java.math.RoundingMode

/** 垂直比例缩放（X/Z 不变，Y 乘以规范化后的比例）。 */
fun SceneBounds.scaledVertically(verticalScale: Double): SceneBounds {
    val s = VerticalScale.normalize(verticalScale)
    // An exact scale of 1 returns the same instance and skips the copy.
    if (s == 1.0) return this
    return SceneBounds(minX, minY * s, minZ, maxX, maxY * s, maxZ)
}

/** 由相机位置与目标点求正交基；forward 与世界上方向平行时 right 退回 +X。 */
fun PreviewCamera.basis(): CameraBasis {
    val eye = eye()
    val forward = normalize(sub(target, eye))
    var right = cross(forward, SceneSpan3(0.0, 1.0, 0.0))
    // Crossing forward with world +Y gives a horizontal right vector, but when the view looks
    // straight up or down that product is near zero, so +X is used instead.
    if (length(right) < 1e-12) right = SceneSpan3(1.0, 0.0, 0.0)
    right = normalize(right)
    // Right and forward are unit length and perpendicular, so up is unit length without
    // normalizing; when eye equals target, forward is zero and up comes out zero.
    val up = cross(right, forward)
    return CameraBasis(eye, forward, right, up)
}

// --- 3D 向量运算（SceneSpan3）------------------------------------------------
fun sub(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(a.x - b.x, a.y - b.y, a.z - b.z)
fun add(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(a.x + b.x, a.y + b.y, a.z + b.z)
fun scale(a: SceneSpan3, k: Double): SceneSpan3 = SceneSpan3(a.x * k, a.y * k, a.z * k)
fun dot(a: SceneSpan3, b: SceneSpan3): Double = a.x * b.x + a.y * b.y + a.z * b.z
fun cross(a: SceneSpan3, b: SceneSpan3): SceneSpan3 = SceneSpan3(
    a.y * b.z - a.z * b.y,
    a.z * b.x - a.x * b.z,
    a.x * b.y - a.y * b.x,
)
fun length(a: SceneSpan3): Double = kotlin.math.sqrt(dot(a, a))
/**
 * A zero vector normalizes to zero instead of dividing by zero.
 */
fun normalize(a: SceneSpan3): SceneSpan3 { val l = length(a); return if (l <= 0.0) SceneSpan3(0.0, 0.0, 0.0) else scale(a, 1.0 / l) }

internal fun roundTo(value: Double, decimals: Int): Double {
    if (value.isNaN() || value.isInfinite()) return value
    // BigDecimal(Double) works on the exact binary value, so 2.675 rounded to 2 decimals gives
    // 2.67, not 2.68. NaN and infinity are returned early because the BigDecimal constructor
    // throws on them.
    return BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()
}

fun normalizeAzimuth(deg: Double): Double {
    // Kotlin % keeps the sign of the dividend, so the value is shifted by 360 and reduced again;
    // e.g. −30 → −30 + 360 = 330 → 330, and 720 → 0.
    return (deg % 360.0 + 360.0) % 360.0
}
