package com.galvevan.core.gl

/**
 * The four corner UVs of the terrain imagery.
 */
data class TerrainUvCorners(
    val northWest: TerrainUv,
    val northEast: TerrainUv,
    val southWest: TerrainUv,
    val southEast: TerrainUv,
)
