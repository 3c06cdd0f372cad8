package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

/**
 * A chain of connected segments of one circuit, drawn as a single polyline.
 *
 * [segmentIds] lists the segments that form the chain, in the order the polyline walks them; [points] is the
 * vertex list in that order. A single segment yields a two-point polyline. A lone stub (a segment touching
 * no other) is still a chain of one.
 */
data class TopologyPolyline(
    val circuit: String,
    val segmentIds: List<String>,
    val points: List<ScenePoint>,
)
