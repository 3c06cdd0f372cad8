/*
 * Holds an axis-aligned X/Z rectangle with derived sizes and an overlap test.
 */
package com.galvevan.core.domain.tiles

/** scene 坐标系（米）下 X/Z 平面内的 axis-aligned 矩形。 */
data class SceneRect(val minX: Double, val minZ: Double, val maxX: Double, val maxZ: Double) {
    val widthM: Double get() = maxX - minX
    val depthM: Double get() = maxZ - minZ

    /**
     * The comparisons are inclusive, so rectangles that only share an edge or corner count as
     * intersecting.
     */
    fun intersects(other: SceneRect): Boolean =
        minX <= other.maxX && maxX >= other.minX &&
            minZ <= other.maxZ && maxZ >= other.minZ

    /** 同一矩形，保证 min ≤ max。 */
    fun normalized(): SceneRect =
        SceneRect(minOf(minX, maxX), minOf(minZ, maxZ), maxOf(minX, maxX), maxOf(minZ, maxZ))
}
