package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/**
 * Serializable form of a terrain grid; `null` elevations are no-data samples.
 */
@Serializable
data class TerrainDocument(
    val width: Int,
    val height: Int,
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
    val elevations: List<List<Double?>> = emptyList(),
)
