/*
 * Holds a segment's medium and an optional diameter and burial depth, each of which may be null.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.Medium

data class SegmentAttributes(
    val medium: Medium,
    val diameterMm: Int?,
    val burialDepthMm: Int?,
)
