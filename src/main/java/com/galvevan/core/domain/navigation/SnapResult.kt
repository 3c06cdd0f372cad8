/*
 * Snap outcome: target, lateral offset and threshold.
 */
package com.galvevan.core.domain.navigation

data class SnapResult(
    val point: NavPoint,
    val target: SnapTarget,
    val lateralOffsetM: Double,
    val thresholdM: Double,
) {
    /**
     * An offset equal to the threshold still counts.
     */
    val withinThreshold: Boolean get() = lateralOffsetM <= thresholdM
}
