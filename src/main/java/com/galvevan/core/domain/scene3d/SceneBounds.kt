/*
 * Holds an axis-aligned box in world metres and recomputes its extents and midpoint on every read.
 * Extents are max minus min, so they turn negative if a min exceeds its max.
 */
package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/**
 * Границы сцены в мировых метрах.
 */
@Serializable
data class SceneBounds(
    val minX: Double,
    val minY: Double,
    val minZ: Double,
    val maxX: Double,
    val maxY: Double,
    val maxZ: Double,
) {
    val widthM: Double get() = maxX - minX
    val heightM: Double get() = maxY - minY
    val depthM: Double get() = maxZ - minZ

    /**
     * Midpoint of each axis: for example, minX -2 and maxX 6 give x 2.
     */
    val center: SceneSpan3
        get() = SceneSpan3(
            x = (minX + maxX) / 2.0,
            y = (minY + maxY) / 2.0,
            z = (minZ + maxZ) / 2.0,
        )
}
