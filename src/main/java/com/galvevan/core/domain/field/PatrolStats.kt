/*
 * Snapshot of one patrol's elapsed time, distance, point counts and fix tier.
 */
package com.galvevan.core.domain.field

data class PatrolStats(
    val durationMs: Long,
    val distanceM: Double,
    val pointCount: Int,
    val keyPointCount: Int,
    val tier: FixTier,
)
