/*
 * Serializable three-component float vector: the arithmetic, cross product, length and
 * normalization that poses, rotations and the AR overlay geometry use.
 */
package com.galvevan.core.common.math

import kotlinx.serialization.Serializable
import kotlin.math.sqrt

@Serializable
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3): Vec3 = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3): Vec3 = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float): Vec3 = Vec3(x * s, y * s, z * s)

    fun cross(o: Vec3): Vec3 = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length(): Float = sqrt(x * x + y * y + z * z)
    fun distanceTo(o: Vec3): Float = (this - o).length()

    /** Zero-length vectors stay zero instead of dividing by zero. */
    fun normalized(): Vec3 {
        val l = length()
        return if (l == 0f) this else Vec3(x / l, y / l, z / l)
    }

    companion object { val ZERO = Vec3(0f, 0f, 0f) }
}

fun cross(a: Vec3, b: Vec3): Vec3 = a.cross(b)
