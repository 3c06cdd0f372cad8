/*
 * Holds a segment's two screen endpoints and derives its Euclidean length.
 */
package com.galvevan.core.domain.preview

import kotlin.math.hypot

/** A 2-D screen-space segment. */
internal data class ScreenSegment2(val ax: Double, val ay: Double, val bx: Double, val by: Double) {
    val length: Double get() = hypot(bx - ax, by - ay)
}
