package com.galvevan.core.domain.preview

/** A world point projected to the viewport: screen pixels (origin top-left) and distance from the eye. */
internal data class ScreenPoint(val pxX: Double, val pxY: Double, val distanceM: Double)
