/*
 * Scales map x/z by one shared factor, then shifts each axis by its own offset.
 */
package com.galvevan.core.domain.render

/**
 * 地图 → 世界 的 x/z 变换：`world = map * scale + offset`。
 */
data class FitTransform(
    val scale: Double,
    val offsetX: Double,
    val offsetZ: Double,
) {
    fun applyX(x: Double): Double = x * scale + offsetX
    fun applyZ(z: Double): Double = z * scale + offsetZ
}
