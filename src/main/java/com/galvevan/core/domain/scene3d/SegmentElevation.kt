package com.galvevan.core.domain.scene3d

/**
 * Ground elevations for one polyline, one value per sample point.
 *
 * @property groundElevationM Ground elevation per sample point of the segment, in metres.
 * @property estimatedPointIndices Indices of sample points whose elevation is estimated.
 */
data class SegmentElevation(
    val groundElevationM: List<Double>,
    val estimatedPointIndices: Set<Int>,
) {
    /** True when [estimatedPointIndices] is non-empty. */
    val isEstimated: Boolean get() = estimatedPointIndices.isNotEmpty()

    /** Mean ground elevation of the segment, in metres; 0 for an empty list. */
    val meanM: Double get() = if (groundElevationM.isEmpty()) 0.0 else groundElevationM.average()
}
