package com.galvevan.core.domain.modeling

/**
 * Configuration for control point spacing and turn angle.
 */
data class ControlPointConfig(
    val minSpacingM: Double = 5.0,
    val turnAngleDeg: Double = 15.0
)
