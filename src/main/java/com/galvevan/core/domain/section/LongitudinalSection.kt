/*
 * Turns an ordered list of plan-view spans into chainage/depth drawing data for a long section.
 * buildGeometry runs first and lays the spans end to end, giving each its start and end chainage,
 * its edge lengths and the cumulative distance to each vertex; every later stage reads only that
 * list. The band polylines, depth steps, node markers, stations and bounds are then derived from
 * it independently and packed into one SectionViewData, whose default fit comes from the same
 * bounds. Chainage stays continuous because each span starts where the previous one ended,
 * whatever the plan gap between their polylines.
 */
package com.galvevan.core.domain.section

import com.galvevan.core.domain.entity.NodeKind
import kotlin.math.hypot
import kotlin.math.max

/**
 * Builder for the **longitudinal** (long-section) view: route chainage on X, depth on Y. Each span
 * contributes its profile at its declared depth to one combined centreline, plus a top and a bottom
 * polyline offset by the pipe radius. A vertical step is emitted at each span boundary where the depth
 * changes, and each node is projected at its route chainage and snapped to its span's depth.
 *
 * A node is drawn only when its 2D plan point lies within the node corridor of some route span's
 * polyline. A node outside the corridor is left off the drawing and counted in
 * `SectionViewData.excludedNodeCount`.
 */
object LongitudinalSection {

    const val DEFAULT_STATION_INTERVAL_M: Double = 10.0
    const val DEFAULT_NODE_CORRIDOR_M: Double = 5.0

    /**
     * @param route ordered spans.
     * @param nodes the nodes to project.
     * @param stationIntervalM station spacing in metres.
     * @param nodeCorridorM maximum plan distance from a span for a node to be drawn.
     */
    fun build(
        route: List<SectionSpan>,
        nodes: List<SectionNodeSource>,
        stationIntervalM: Double = DEFAULT_STATION_INTERVAL_M,
        nodeCorridorM: Double = DEFAULT_NODE_CORRIDOR_M,
    ): SectionViewData {
        // Every later stage depends on these chainages. An empty route gives a totalLength of 0,
        // no stations and all-zero bounds.
        val cursor = buildGeometry(route)
        val totalLength = cursor.lastOrNull()?.endChainageM ?: 0.0

        // --- centreline points plus a top/bottom band per span -----------------------------------
        val polylines = ArrayList<SectionPolyline>()
        // All spans feed one list, so the centreline is one polyline. At a depth change, the last
        // point of one span and the first point of the next share a chainage, so the join is drawn
        // vertically.
        val centrelinePoints = ArrayList<PlanPoint2>()
        for (geo in cursor) {
            val halfDiameter = geo.span.diameterM / 2.0
            geo.profile.forEach { centrelinePoints.add(PlanPoint2(it.xM, it.yM)) }
            // A span with fewer than one vertex adds no band, but it still counts for steps,
            // stations and bounds.
            if (geo.profile.isNotEmpty()) {
                // The top of the pipe is its depth minus the radius; the bottom is depth plus the radius.
                polylines += SectionPolyline(
                    "${geo.span.name}#top",
                    geo.span.medium,
                    geo.profile.map { PlanPoint2(it.xM, it.yM - halfDiameter) },
                )
                polylines += SectionPolyline(
                    "${geo.span.name}#bottom",
                    geo.span.medium,
                    geo.profile.map { PlanPoint2(it.xM, it.yM + halfDiameter) },
                )
            }
        }
        // When no span has any points, no centreline entry is emitted at all, rather than an empty
        // polyline.
        val centrelineCombined =
            if (centrelinePoints.isEmpty()) emptyList()
            else listOf(SectionPolyline("centreline", medium = "", points = centrelinePoints))

        // --- vertical steps at span boundaries where the depth changes ---------------------------
        val steps = ArrayList<SectionStep>()
        // Each span is compared with its predecessor, so a route of zero or one span has no steps.
        // For example, depths 1.2, 1.2 and 1.8 give a single step, at the third span's start
        // chainage, from 1.2 to 1.8.
        for (i in 1 until cursor.size) {
            val prev = cursor[i - 1].span.depthM
            val curr = cursor[i].span.depthM
            if (prev != curr) {
                steps += SectionStep(cursor[i].startChainageM, fromDepthM = prev, toDepthM = curr)
            }
        }

        // --- node projection: nearest point within the corridor, else excluded -------------------
        val projection = projectNodes(cursor, nodes, nodeCorridorM)

        // --- stations + bounds ------------------------------------------------------------------
        val stations = sampleStations(cursor, totalLength, stationIntervalM)
        val bounds = longitudinalBounds(cursor)

        return SectionViewData(
            kind = SectionKind.LONGITUDINAL,
            polylines = centrelineCombined,
            depthLines = polylines,
            markers = projection.markers,
            stations = stations,
            steps = steps,
            excludedNodeCount = projection.excludedCount,
            boundsM = bounds,
            fit = SectionViewData.fitOf(bounds),
        )
    }

    // --- node projection ---------------------------------------------------------------------

    private data class Projection(
        val markers: List<SectionMarker>,
        val excludedCount: Int,
    )

    /**
     * Projects each node to `(chainage, depth)` by the nearest point on any route span's polyline,
     * measured from the node's plan point. A node farther than [corridorM] from every span is not
     * drawn and is counted as excluded. The marker depth is the nearest span's depth.
     */
    private fun projectNodes(
        geo: List<SpanGeo>,
        nodes: List<SectionNodeSource>,
        corridorM: Double,
    ): Projection {
        val markers = ArrayList<SectionMarker>(nodes.size)
        var excluded = 0
        for (node in nodes) {
            val plan = node.plan
            // Starting at infinity lets the first edge always win. If the route has no edges,
            // every node stays at infinity and is excluded for any finite corridor.
            var bestDistM = Double.POSITIVE_INFINITY
            var bestChainageM = 0.0
            var bestDepthM = 0.0
            for (g in geo) {
                val polyline = g.span.polylineM
                // A polyline with fewer than two vertices gives an empty range, so a node can
                // never match that span.
                for (i in 0 until polyline.size - 1) {
                    val a = polyline[i]
                    val b = polyline[i + 1]
                    val dx = b.xM - a.xM
                    val dy = b.yM - a.yM
                    val lenSq = dx * dx + dy * dy
                    // Parameter of the closest point on the edge, clamped to the edge.
                    val t = if (lenSq <= 0.0) {
                        // A zero-length edge avoids dividing by zero and measures the distance to
                        // vertex a.
                        0.0
                    } else {
                        (((plan.xM - a.xM) * dx + (plan.yM - a.yM) * dy) / lenSq).coerceIn(0.0, 1.0)
                    }
                    val dist = hypot(a.xM + dx * t - plan.xM, a.yM + dy * t - plan.yM)
                    // The comparison is strict, so on a tie the earlier span and edge keep the
                    // node, including a node that sits exactly on a shared vertex.
                    if (dist < bestDistM) {
                        bestChainageM = g.startChainageM + g.cumulative[i] + t * g.edgeLengths[i]
                        bestDepthM = g.span.depthM
                        bestDistM = dist
                    }
                }
            }
            // A node at exactly the corridor distance is still drawn.
            if (bestDistM > corridorM) {
                excluded++
                continue
            }
            // Every kind other than WELL is drawn as a joint.
            val kind = if (node.kind == NodeKind.WELL) SectionMarkerKind.WELL else SectionMarkerKind.JOINT
            markers += SectionMarker(bestChainageM, kind, node.name, bestDepthM)
        }
        return Projection(markers, excluded)
    }

    // --- stations ----------------------------------------------------------------------------

    /** Samples chainage at a fixed real-metre interval, ending exactly at the total length. The depth
     *  at a station is the depth of the span it falls on. */
    private fun sampleStations(
        geo: List<SpanGeo>,
        totalLength: Double,
        intervalM: Double,
    ): List<SectionStation> {
        if (geo.isEmpty()) return emptyList()
        val out = ArrayList<SectionStation>()
        // An interval that is not positive would never advance the loop, so only a station at
        // chainage 0 is returned.
        if (intervalM <= 0.0) {
            out += stationAt(geo, 0.0)
            return out
        }
        var chainage = 0.0
        // For example, a totalLength of 25 with an interval of 10 gives stations at 0, 10 and 20,
        // and then 25 is appended. A totalLength of 20 gives 0 and 10, and then 20 is appended.
        while (chainage < totalLength) {
            out += stationAt(geo, chainage)
            chainage += intervalM
        }
        // The list is empty only when totalLength is 0, which still gives one station at 0.
        if (out.isEmpty() || out.last().chainageM != totalLength) out += stationAt(geo, totalLength)
        return out
    }

    private fun stationAt(geo: List<SpanGeo>, chainageM: Double): SectionStation {
        // The last span starting at or before the chainage owns it, so a boundary chainage belongs
        // to the later span. The first span is used when the chainage lies below every start.
        val owner = geo.lastOrNull { it.startChainageM <= chainageM } ?: geo.first()
        return SectionStation(chainageM, owner.span.depthM, owner.span.name)
    }

    // --- bounds ------------------------------------------------------------------------------

    /** X spans the full route chainage; Y (depth) spans 0 to the deepest band, diameter included. */
    private fun longitudinalBounds(geo: List<SpanGeo>): SectionBounds {
        if (geo.isEmpty()) return SectionBounds(0.0, 0.0, 0.0, 0.0)
        val maxH = geo.last().endChainageM
        // Starting at 0 keeps the surface level inside the depth range.
        var maxY = 0.0
        // The deepest point of a band is its depth plus the pipe radius.
        for (g in geo) {
            val bottom = g.span.depthM + g.span.diameterM / 2.0
            if (bottom > maxY) maxY = bottom
        }
        // This keeps the Y range from being empty when no band reaches below 0.
        if (maxY <= 0.0) maxY = 1.0
        return SectionBounds(0.0, maxH, 0.0, maxY)
    }

    // --- geometry ----------------------------------------------------------------------------

    /** One route span with its start/end chainage along the route, its edge lengths, the cumulative
     *  distance to each vertex, and its profile points `(chainageM, depthM)`. */
    private data class SpanGeo(
        val span: SectionSpan,
        val startChainageM: Double,
        val endChainageM: Double,
        val edgeLengths: List<Double>,
        val cumulative: List<Double>,
        val profile: List<PlanPoint2>,
    )

    /**
     * Each span's chainage begins at the running offset. For example, spans of plan length 30 and
     * 12 get the ranges 0–30 and 30–42.
     */
    private fun buildGeometry(route: List<SectionSpan>): List<SpanGeo> {
        val out = ArrayList<SpanGeo>(route.size)
        var offset = 0.0
        for (span in route) {
            val polyline = span.polylineM
            val edges = ArrayList<Double>(max(polyline.size - 1, 0))
            val cumulative = ArrayList<Double>(max(polyline.size, 0))
            // cumulative has one entry per vertex and edges one fewer, so cumulative[i] is the
            // plan distance from the first vertex to vertex i.
            if (polyline.isNotEmpty()) cumulative += 0.0
            for (i in 0 until polyline.size - 1) {
                val len = polyline[i].distanceTo(polyline[i + 1])
                edges += len
                cumulative += cumulative.last() + len
            }
            val length = edges.sum()
            // Maps a vertex index to route chainage by adding the span's starting offset.
            fun at(i: Int): Double = offset + (cumulative.getOrElse(i) { length })
            val profile = ArrayList<PlanPoint2>(polyline.size)
            // Every profile point has the span's single depth, so each span's profile is
            // horizontal.
            for (i in polyline.indices) profile += PlanPoint2(at(i), span.depthM)
            val end = offset + length
            out += SpanGeo(span, offset, end, edges, cumulative, profile)
            offset = end
        }
        return out
    }
}
