/*
 * One published position of an RTK session: drift-smoothed and calibrated ENU metres relative to
 * the session origin, the WGS84 point when the plan conversion gives one, the fix quality and
 * heading, the drift filter's hold state and whether calibration was applied.
 */
package com.galvevan.core.device

import com.galvevan.core.domain.drift.HoldState
import com.galvevan.core.domain.drift.PositionQuality

/** Latest pose in [SessionState.pose]. */
data class SessionPose(
    val timestampMs: Long,
    val eastM: Double,
    val northM: Double,
    val upM: Double,
    val latDeg: Double?,
    val lonDeg: Double?,
    val altM: Double?,
    val headingDeg: Double?,
    val quality: PositionQuality,
    val rtkDriftState: HoldState,
    val calibrated: Boolean,
)
