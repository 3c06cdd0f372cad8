/*
 * Axis-aligned metre box whose width, height and center are recomputed from its edges on every
 * read.
 */
package com.galvevan.core.domain.render

/** 模型点的轴对齐包围盒（米）。 */
data class ViewBounds(
    val minX: Double,
    val maxX: Double,
    val minZ: Double,
    val maxZ: Double,
) {
    val widthM get() = maxX - minX
    val heightM get() = maxZ - minZ
    val centerXM get() = (minX + maxX) / 2.0
    val centerZM get() = (minZ + maxZ) / 2.0
}
