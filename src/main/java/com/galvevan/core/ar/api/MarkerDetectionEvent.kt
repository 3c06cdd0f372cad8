/*
 * Reports a detected marker by name, with its pose.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose

data class MarkerDetectionEvent(
    val name: String,
    val pose: Pose,
)
