package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/**
 * One named control point: its [known] position and the position where it was [measured].
 */
@Serializable
data class ControlPoint(
    val name: String,
    val known: PlanePoint,
    val measured: PlanePoint,
)
