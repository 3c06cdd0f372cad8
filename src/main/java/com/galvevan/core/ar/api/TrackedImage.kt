package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

/**
 * A tracked reference image. [pose] is the image's pose;
 * [extentXM]/[extentZM] are its extents in metres.
 */
data class TrackedImage(
    val name: String,
    val pose: Pose,
    val trackingState: TrackingState,
    val extentXM: Float = 0f,
    val extentZM: Float = 0f,
    val index: Int = -1,
)
