/*
 * Builds plan-view polylines in millimetres from topology view data, and ranks pipeline nodes by
 * their distance to a plan geometry. Background polylines come from the assembler joining topology
 * segments, and room polylines come straight from the topology's room list. Both map scene points
 * through toPlanMm against the caller's origin and flag selection by a trimmed segment name. Node
 * ranking uses ModelingLogic for point and segment distances.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.render.RenderSegment
import com.galvevan.core.domain.render.TopologyPolylineAssembler
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import com.galvevan.core.domain.topology.ScenePoint
import kotlin.math.roundToLong

internal fun topologyBackgroundPolylines(
    topology: TopologyViewData,
    origin: PlanPoint,
    selectedSegmentName: String? = null,
): List<TopologyBackgroundPolyline> {
    // A null, empty or whitespace-only name becomes null, so no polyline is selected.
    val selectedName = selectedSegmentName?.trim()?.takeIf { name -> name.isNotEmpty() }
    // Each assembled polyline takes its first segment id as its id, else "polyline:<index>". It is
    // selected when any of its segments, looked up by id, yields the selected name from its first
    // ledger id.
    return TopologyPolylineAssembler.assemble(topology.segments).mapIndexed { index, polyline ->
        TopologyBackgroundPolyline(
            id = polyline.segmentIds.firstOrNull() ?: "polyline:$index",
            segmentIds = polyline.segmentIds,
            points = polyline.points.map { point -> point.toPlanMm(origin) },
            selected = selectedName != null && polyline.segmentIds.any { id ->
                topology.segments.firstOrNull { segment -> segment.id == id }
                    ?.let { segment -> pipelineSegmentNameOf(segment) } == selectedName
            },
            fill = false,
        )
    }
}

internal fun topologyRoomPolylines(
    topology: TopologyViewData,
    origin: PlanPoint,
    selectedSegmentName: String? = null,
): List<TopologyBackgroundPolyline> {
    val selectedName = selectedSegmentName?.trim()?.takeIf { name -> name.isNotEmpty() }
    // Room polylines are filled and match the selection on their own name rather than on a
    // ledger-derived one.
    return topology.roomPolylines.map { polyline ->
        TopologyBackgroundPolyline(
            id = polyline.segmentId,
            segmentIds = listOf(polyline.segmentId),
            points = polyline.points.map { point -> point.toPlanMm(origin) },
            selected = selectedName != null && polyline.name == selectedName,
            fill = true,
        )
    }
}

internal fun rankAttributeNodes(nodes: List<PipelineNode>, geometry: List<PlanPoint>): List<AttributeNodeCandidate> =
    if (geometry.isEmpty()) {
        // Without geometry there is no distance, so candidates are ordered by name alone with a
        // null distance.
        nodes.sortedBy { it.name }.map { node -> AttributeNodeCandidate(node, null) }
    } else {
        // The distance is to the single point, or to the nearest of the consecutive segments. For
        // example, 2500 mm gives distanceM 2.5, and ties are ordered by name.
        nodes.map { node ->
            val point = PlanPoint(node.planXmm, node.planYmm, node.elevationMm?.toLong() ?: 0)
            val globalDistanceMm = if (geometry.size < 2) {
                ModelingLogic.distanceMm(geometry[0], point)
            } else {
                (0 until geometry.lastIndex).minOf { index ->
                    ModelingLogic.distanceToSegment(geometry[index], geometry[index + 1], point)
                }
            }
            AttributeNodeCandidate(node, globalDistanceMm / 1_000.0)
        }.sortedWith(compareBy({ it.distanceM ?: Double.MAX_VALUE }, { it.node.name }))
    }

/** Converts a scene point in metres (x, z) to plan millimetres relative to [origin]; scene z is subtracted from plan y. */
private fun ScenePoint.toPlanMm(origin: PlanPoint) = PlanPoint(
    xMm = origin.xMm + (x * 1_000.0).roundToLong(),
    yMm = origin.yMm - (z * 1_000.0).roundToLong(),
    zMm = 0,
)

/**
 * Yields null for a segment with no ledger ids, and such a segment never matches a selection.
 */
private fun pipelineSegmentNameOf(segment: RenderSegment) =
    segment.ledgerIds.firstOrNull()?.let { ledgerId -> RouteMenuBuilder.segmentNameFromLedgerId(ledgerId) }
