package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/** Bounding box for elevation data, given by its south, north, west and east edges. */
@Serializable
data class ElevationBbox(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
)
