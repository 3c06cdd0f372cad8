/*
 * Private holder bundling a segment with its points, midpoint and length in metres.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.topology.ScenePoint

private class Parsed(
    val segment: PipelineSegment,
    val points: List<ScenePoint>,
    val mid: ScenePoint,
    val lengthM: Double,
)
