/*
 * Holds one ENU position fix with its time, quality and optional compass heading, pitch and
 * heading sigma. HeadingFusion reads headingDeg and headingSigmaDeg, and uses its own fallback
 * when the sigma is null.
 */
package com.galvevan.core.domain.drift

/**
 * Raw ENU position measurement with time, quality and optional heading data.
 */
data class PositionSample(
    /** Timestamp (ms). */
    val timestampMs: Long,
    /** ENU east, meters. */
    val eastM: Double,
    /** ENU north, meters. */
    val northM: Double,
    /** ENU up, meters. */
    val upM: Double,
    /** Position fix quality. */
    val quality: PositionQuality = PositionQuality.FIXED,
    /** Compass heading (deg), if available. */
    val headingDeg: Double? = null,
    /** Pitch (deg), if available. */
    val pitchDeg: Double? = null,
    /** Compass heading sigma (deg), if available. */
    val headingSigmaDeg: Double? = null,
    val velocitySource: VelocitySource = VelocitySource.NONE,
) {
    /**
     * Copies only the time and the three ENU coordinates.
     */
    fun timedPosition() = TimedPosition(
        timestampMs = timestampMs,
        eastM = eastM,
        northM = northM,
        upM = upM,
    )
}
