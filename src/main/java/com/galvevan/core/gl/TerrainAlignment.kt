package com.galvevan.core.gl

import kotlin.math.hypot

/** The horizontal alignment decision for one terrain load. */
data class TerrainAlignment(
    /** Uniform X/Z scale applied to the mesh. 1.0 means the footprint span is left as it is. */
    val horizontalScale: Double,
    /** The terrain footprint's larger side before scaling. */
    val terrainSpanM: Double,
    /** The scene's larger side. */
    val sceneSpanM: Double,
    /** terrainSpanM / sceneSpanM. */
    val ratio: Double,
    /** Footprint centre before scaling. */
    val terrainCenterX: Double,
    val terrainCenterZ: Double,
    /** Scene centre. */
    val sceneCenterX: Double,
    val sceneCenterZ: Double,
) {
    /** Whether the footprint is scaled horizontally. */
    val scales: Boolean get() = horizontalScale != 1.0

    /** Gap between footprint centre and scene centre before any scaling. */
    val centerOffsetM: Double
        get() = hypot(terrainCenterX - sceneCenterX, terrainCenterZ - sceneCenterZ)
}
