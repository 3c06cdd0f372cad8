package com.galvevan.core.domain.trajectory

/**
 * Bounding box in ENU-relative metres.
 */
data class TrajectoryBbox(
    val minEastM: Double,
    val minNorthM: Double,
    val maxEastM: Double,
    val maxNorthM: Double,
)
