package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/** An observation of one named control point: the position where it was measured. */
@Serializable
data class ControlPointObservation(
    val name: String,
    val measured: PlanePoint,
)
