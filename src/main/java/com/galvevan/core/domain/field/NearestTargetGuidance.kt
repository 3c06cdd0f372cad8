/*
 * Turns key points into guidance. ordered computes each point's straight distance and compass
 * bearing from the current position and sorts by distance then id, and nearest takes the first of
 * that list. arrowRotationDeg and turnLabel turn a bearing, taken relative to the device heading,
 * into an arrow angle and a turn phrase. The object holds no state.
 */
package com.galvevan.core.domain.field

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

object NearestTargetGuidance {
    /**
     * atan2(east, north) measures clockwise from north, so a target due west gives -90°, which is
     * normalized to 270°.
     */
    fun bearingDeg(from: FieldPoint, to: FieldPoint): Double = normalizeDeg(
        Math.toDegrees(atan2(to.eastM - from.eastM, to.northM - from.northM)),
    )

    fun nearest(from: FieldPoint, candidates: List<KeyPoint>): GuidanceHit? =
        ordered(from, candidates).firstOrNull()

    fun ordered(from: FieldPoint, candidates: List<KeyPoint>): List<GuidanceHit> =
        if (!from.eastM.isFinite() || !from.northM.isFinite()) {
            emptyList()
        } else {
            candidates.mapNotNull { point ->
                if (!point.eastM.isFinite() || !point.northM.isFinite()) {
                    null
                } else {
                    GuidanceHit(
                        keyPoint = point,
                        distanceM = hypot(point.eastM - from.eastM, point.northM - from.northM),
                        bearingDeg = bearingDeg(from, FieldPoint(point.eastM, point.northM)),
                    )
                }
            }.sortedWith(compareBy({ it.distanceM }, { it.keyPoint.id }))
        }

    /**
     * A null or non-finite heading counts as 0, so the arrow falls back to the raw bearing.
     */
    fun arrowRotationDeg(bearingDeg: Double, headingDeg: Double?): Double =
        normalizeDeg(bearingDeg - (headingDeg.finiteOrNull() ?: 0.0))

    fun turnLabel(deltaDeg: Double): String {
        val normalized = ((deltaDeg % 360.0) + 360.0) % 360.0
        // Folds the angle into (-180, 180]: a delta of 350 becomes -10 and reads 直行, while 200
        // becomes -160 and reads 掉头.
        val signed = if (normalized > 180.0) normalized - 360.0 else normalized
        return when {
            abs(signed) <= 15.0 -> "直行"
            abs(signed) <= 45.0 -> if (signed > 0.0) "稍向右" else "稍向左"
            abs(signed) <= 120.0 -> if (signed > 0.0) "右转" else "左转"
            else -> "掉头"
        }
    }

    private fun normalizeDeg(deg: Double): Double {
        val remainder = deg % 360.0
        return if (remainder < 0.0) remainder + 360.0 else remainder
    }

    private fun Double?.finiteOrNull(): Double? = this?.takeIf { it.isFinite() }
}
