package com.galvevan.core.domain.preview

/** How the 3-D scene is framed on screen: viewport fractions, scale extent and centre. */
internal data class ScreenProjection(
    val widthFraction: Double,
    val heightFraction: Double,
    val maxAbs: Double,
    val centerX: Double,
    val centerY: Double,
)
