/*
 * One drift output per processed timestamp, holding filtered ENU position and velocity, optional
 * heading, hold state and running counters.
 */
package com.galvevan.core.domain.drift

data class DriftEstimate(
    val timestampMs: Long,
    val eastM: Double,
    val northM: Double,
    val upM: Double,
    val velocityEastMps: Double,
    val velocityNorthMps: Double,
    val velocityUpMps: Double,
    val headingDeg: Double?,
    val state: HoldState,
    val diagnostics: DriftDiagnostics,
)
