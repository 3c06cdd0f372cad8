/*
 * Immutable value pairing an id and segment ids with plan points and two flags.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.geo.PlanPoint

data class TopologyBackgroundPolyline(
    val id: String,
    val segmentIds: List<String>,
    val points: List<PlanPoint>,
    val selected: Boolean,
    val room: Boolean,
)
