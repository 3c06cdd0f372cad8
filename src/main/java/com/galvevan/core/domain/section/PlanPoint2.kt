/*
 * Holds one plan-view point in metres and gives the straight-line distance to another point.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable
import kotlin.math.hypot

/** A 2D plan point in metres. */
@Serializable
data class PlanPoint2(val xM: Double, val yM: Double) {
    fun distanceTo(other: PlanPoint2): Double = hypot(other.xM - xM, other.yM - yM)
}
