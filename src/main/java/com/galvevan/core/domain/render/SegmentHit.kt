/*
 * Pairs a RenderSegment with a point and a distance in metres.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

data class SegmentHit(
    val segment: RenderSegment,
    val t: Double,
    val point: ScenePoint,
    val distanceM: Double,
)
