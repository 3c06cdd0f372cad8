/*
 * Couples a chosen snap candidate with its distance, stored as a Double.
 */
package com.galvevan.core.domain.modeling

data class SnapResult(
    val candidate: SnapCandidate,
    val distanceMm: Double,
)
