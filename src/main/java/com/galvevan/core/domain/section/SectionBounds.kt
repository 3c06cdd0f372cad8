/*
 * Holds a serializable section-plane bounding box and derives its width and height from the stored
 * limits.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

/**
 * Axis-aligned bounding box in the section plane (metres).
 */
@Serializable
data class SectionBounds(
    val minXM: Double,
    val maxXM: Double,
    val minYM: Double,
    val maxYM: Double,
) {
    /**
     * Computed on each access and not serialized; negative if minXM exceeds maxXM.
     */
    val widthM: Double get() = maxXM - minXM
    /**
     * Same rule vertically, e.g. minYM -2.0 and maxYM 0.5 give 2.5.
     */
    val heightM: Double get() = maxYM - minYM
}
