/*
 * Absolute position fix in east/north metres that anchors dead reckoning.
 */
package com.galvevan.core.domain.ins

data class FixSample(
    val eastM: Double,
    val northM: Double,
    val timeMs: Long,
    val accuracyM: Double = 0.05,
)
