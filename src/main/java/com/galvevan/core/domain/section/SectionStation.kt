/*
 * Records one sampled point along a section axis: its chainage, its buried depth and the segment
 * containing it.
 */
package com.galvevan.core.domain.section

import kotlinx.serialization.Serializable

@Serializable
data class SectionStation(
    /** Distance from the start of the axis in meters. */
    val chainageM: Double,
    /** Buried depth in meters at this station. */
    val depthM: Double,
    /** Name of the segment the station falls inside. */
    val segmentName: String,
)
