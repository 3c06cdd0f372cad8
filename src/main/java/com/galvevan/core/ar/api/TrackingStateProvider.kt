/*
 * Exposes tracking state, failure reason and last good pose as StateFlows; the reason and the pose
 * are null while there is none.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

import kotlinx.coroutines.flow.StateFlow

interface TrackingStateProvider {
    val trackingState: StateFlow<TrackingState>
    val failureReason: StateFlow<TrackingFailureReason?>
    /** Last good pose. */
    val lastGoodPose: StateFlow<Pose?>
}
