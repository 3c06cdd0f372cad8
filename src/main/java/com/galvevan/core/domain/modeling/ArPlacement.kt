package com.galvevan.core.domain.modeling

/**
 * A position in metres ([xM], [yM], [zM]) with an orientation [yawDeg] in degrees.
 */
data class ArPlacement(
    val xM: Double,
    val yM: Double,
    val zM: Double,
    val yawDeg: Double = 0.0
)
