package com.galvevan.core.domain.drift

/**
 * Output of a [PositionFilter] at one moment: position (m) and velocity (m/s)
 * along east, north and up.
 */
data class PositionEstimate(
    val timestampMs: Long,
    val eastM: Double,
    val northM: Double,
    val upM: Double,
    val velocityEastMps: Double,
    val velocityNorthMps: Double,
    val velocityUpMps: Double,
)
