package com.galvevan.core.domain.trajectory

import com.galvevan.core.domain.drift.PositionQuality

/**
 * A single point on a Trajectory, in ENU-relative metres, with optional
 * geodetic coordinates (`latDeg/lonDeg/altM`) that may be null.
 */
data class TrajectoryPoint(
    val timestampMs: Long,
    val eastM: Double,
    val northM: Double,
    val upM: Double,
    val latDeg: Double?,
    val lonDeg: Double?,
    val altM: Double?,
    val quality: PositionQuality,
    val headingDeg: Double?,
)
