package com.galvevan.core.device

import com.galvevan.core.domain.trajectory.TrajectoryPoint

/** Lifts a live [SessionPose] into the domain [TrajectoryPoint] it records. */
internal fun SessionPose.toTrajectoryPoint(): TrajectoryPoint = TrajectoryPoint(
    timestampMs = timestampMs,
    eastM = eastM,
    northM = northM,
    upM = upM,
    latDeg = latDeg,
    lonDeg = lonDeg,
    altM = altM,
    quality = quality,
    headingDeg = headingDeg,
)
