/*
 * Represents rotations as quaternions that rotate vectors, combine by Hamilton product, and
 * renormalize to unit length.
 */
package com.galvevan.core.common.math

import kotlinx.serialization.Serializable

/** Unit quaternion rotation. */
@Serializable
data class Quaternion(val x: Float, val y: Float, val z: Float, val w: Float) {
    /**
     * Expands q v q* as v + w·2(u×v) + u×2(u×v), which rotates correctly only for unit
     * quaternions.
     */
    fun rotate(v: Vec3): Vec3 {
        val u = Vec3(x, y, z)
        val uv = u.cross(v) * 2f
        return v + uv * w + u.cross(uv)
    }

    operator fun times(other: Quaternion): Quaternion = Quaternion(
        w * other.x + x * other.w + y * other.z - z * other.y,
        w * other.y - x * other.z + y * other.w + z * other.x,
        w * other.z + x * other.y - y * other.x + z * other.w,
        w * other.w - x * other.x - y * other.y - z * other.z,
    )
    fun normalized(): Quaternion {
        val l = kotlin.math.sqrt(x * x + y * y + z * z + w * w)
        // Near-zero lengths return IDENTITY instead of dividing by almost zero.
        return if (l < 1e-6f) IDENTITY else Quaternion(x / l, y / l, z / l, w / l)
    }
    companion object { val IDENTITY = Quaternion(0f, 0f, 0f, 1f) }
}
