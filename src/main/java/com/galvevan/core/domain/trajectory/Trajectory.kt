/*
 * Holds one trajectory as an id, a start time, an optional end time and origin, and its points.
 */
package com.galvevan.core.domain.trajectory

import com.galvevan.core.domain.geo.GeoPoint

data class Trajectory(
    val id: String,
    val startedAtMs: Long,
    val endedAtMs: Long?,
    val origin: GeoPoint?,
    val points: List<TrajectoryPoint>
)
