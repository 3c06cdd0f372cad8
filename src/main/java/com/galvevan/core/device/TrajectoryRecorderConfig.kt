package com.galvevan.core.device

import com.galvevan.core.domain.drift.PositionQuality

/** Tuning for [TrajectoryRecorder]; defaults are density-gated. */
data class TrajectoryRecorderConfig(
    /** Record at most one point per this many ms. Default 1 s. */
    val minIntervalMs: Long = 1_000,
    /** …unless the device traveled at least this far (m) since the last point. */
    val minDistanceM: Double = 0.5,
    /** Only record samples at least this good. Default FLOAT: exclude single. */
    val minQuality: PositionQuality = PositionQuality.FLOAT,
    /** Hard cap on recorded points; further samples are dropped. */
    val maxPoints: Int = 50_000,
)
