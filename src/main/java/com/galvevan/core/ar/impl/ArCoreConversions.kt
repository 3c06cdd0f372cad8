/*
 * Converts ARCore pose and tracking types to and from the app's own math and tracking types, so
 * callers need not use ARCore classes directly. Poses are copied field by field, and tracking
 * states map one to one. Failure reasons without a match become UNKNOWN.
 */
package com.galvevan.core.ar.impl

import com.google.ar.core.Pose as ArPose
import com.google.ar.core.TrackingFailureReason as ArTrackingFailureReason
import com.google.ar.core.TrackingState as ArTrackingState
import com.galvevan.core.ar.api.TrackingFailureReason
import com.galvevan.core.ar.api.TrackingState
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Quaternion
import com.galvevan.core.common.math.Vec3

/**
 * Copies translation indices 0 to 2 into the position and rotationQuaternion indices 0 to 3 into
 * the rotation. toArcPose writes them back in x, y, z and x, y, z, w order.
 */
fun ArPose.toApiPose(): Pose =
    Pose(
        position = Vec3(translation[0], translation[1], translation[2]),
        rotation = Quaternion(
            rotationQuaternion[0],
            rotationQuaternion[1],
            rotationQuaternion[2],
            rotationQuaternion[3],
        ),
    )

fun Pose.toArcPose(): ArPose =
    ArPose(
        floatArrayOf(position.x, position.y, position.z),
        floatArrayOf(rotation.x, rotation.y, rotation.z, rotation.w),
    )

/**
 * There is no else branch, so the when must cover every ARCore tracking state.
 */
fun ArTrackingState.toApi(): TrackingState = when (this) {
    ArTrackingState.TRACKING -> TrackingState.TRACKING
    ArTrackingState.PAUSED -> TrackingState.PAUSED
    ArTrackingState.STOPPED -> TrackingState.STOPPED
}

fun ArTrackingFailureReason.toApi(): TrackingFailureReason = when (this) {
    ArTrackingFailureReason.NONE -> TrackingFailureReason.NONE
    ArTrackingFailureReason.BAD_STATE -> TrackingFailureReason.BAD_STATE
    ArTrackingFailureReason.INSUFFICIENT_LIGHT -> TrackingFailureReason.INSUFFICIENT_LIGHT
    ArTrackingFailureReason.EXCESSIVE_MOTION -> TrackingFailureReason.EXCESSIVE_MOTION
    ArTrackingFailureReason.INSUFFICIENT_FEATURES -> TrackingFailureReason.INSUFFICIENT_FEATURES
    ArTrackingFailureReason.CAMERA_UNAVAILABLE -> TrackingFailureReason.CAMERA_UNAVAILABLE
    else -> TrackingFailureReason.UNKNOWN
}
