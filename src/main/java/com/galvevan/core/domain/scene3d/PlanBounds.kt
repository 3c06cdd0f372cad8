/*
 * Minimum and maximum X and Y values describing a two-dimensional extent.
 */
package com.galvevan.core.domain.scene3d

data class PlanBounds(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
)
