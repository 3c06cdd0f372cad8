package com.galvevan.core.gl

/** Renderer-facing snapshot of the ground-mesh load state. */
data class TerrainGroundState(
    val loading: Boolean = false,
    val ready: Boolean = false,
    val failed: Boolean = false,
    val message: String? = null,
    val vertexCount: Int = 0,
    val triangleCount: Int = 0,
    val minElevationM: Double = 0.0,
    val maxElevationM: Double = 0.0,
    val minY: Double = 0.0,
    val maxY: Double = 0.0,
    val drew: Boolean = false,
)
