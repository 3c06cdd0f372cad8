/*
 * One hit-test intersection, giving its pose, the kind of trackable hit and its distance in
 * metres.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

data class HitResult(
    val pose: Pose,
    val kind: TrackableKind,
    val distanceM: Float,
)
