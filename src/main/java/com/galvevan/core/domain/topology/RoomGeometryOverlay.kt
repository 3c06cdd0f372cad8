/*
 * Turns plan-coordinate room segments into scene polylines: the fixed anchor is projected once
 * through the GeoBridge, each point is shifted against it and scaled from millimetres to metres,
 * and ledger ids from the view's segments supply each polyline's circuit.
 */
package com.galvevan.core.domain.topology

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.GeoBridge
import com.galvevan.core.domain.render.RoomPolyline
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.routemenu.RouteMenuBuilder
import kotlin.math.hypot

/**
 * Builds the room-geometry overlay: derives scene polylines for room segments
 * with a positive revision and attaches them to the renderable TopologyViewData.
 *
 * Never throws and never mutates its inputs; on any failure the original view
 * is returned. Rooms with fewer than 2 valid points or a negligible length are
 * skipped. When a segment's ledger id has no known circuit, `circuit` stays null.
 */

private const val MIN_LENGTH_M = 0.01

/**
 * Plan coordinates are in millimetres, so dividing by this gives scene metres, e.g. 2500 mm
 * becomes 2.5 m.
 */
private const val MM_PER_M = 1_000.0

fun applyRoomGeometry(
    view: TopologyViewData,
    roomSegments: List<PipelineSegment>,
    bridge: GeoBridge = DefaultGeoBridge(),
    anchorLatDeg: Double = 35.581667,
    anchorLonDeg: Double = 109.254444,
): TopologyViewData =
    runCatching {
        // Empty input returns before any projection is attempted.
        if (roomSegments.isEmpty()) return@runCatching view
        // A null projection leaves no anchor, so the view is returned unchanged.
        val anchor = bridge.wgs84ToPlan(anchorLatDeg, anchorLonDeg, 0.0)
            ?: return@runCatching view
        // ledger id -> circuit, taken from the topology segments.
        val circuitByLedger = mutableMapOf<String, String?>()
        // The first non-null circuit wins for a ledger id, since putIfAbsent also replaces a
        // stored null.
        view.segments.forEach { seg -> seg.ledgerIds.forEach { circuitByLedger.putIfAbsent(it, seg.circuit) } }
        val polylines = roomSegments.mapNotNull { seg ->
            if (seg.revision <= 0) return@mapNotNull null
            // Entries with fewer than two coordinates are dropped, and any third value is ignored.
            val points = seg.planPolyline.mapNotNull { xyz ->
                if (xyz.size < 2) null else {
                    // For example, a plan x of 1500 mm against an anchor x of 500 mm gives 1.0 m.
                    val x = (xyz[0] - anchor.xMm) / MM_PER_M
                    // Plan y is subtracted from the anchor, so scene z grows as plan y falls.
                    val z = (anchor.yMm - xyz[1]) / MM_PER_M
                    ScenePoint(x, z)
                }
            }
            if (points.size < 2) return@mapNotNull null
            // Length is the summed 2D distance between consecutive points, so (0,0) then (3,4)
            // gives 5 m.
            val length = (0 until points.size - 1).sumOf { i ->
                hypot(points[i + 1].x - points[i].x, points[i + 1].z - points[i].z)
            }
            if (length.isNaN() || length.isInfinite() || length < MIN_LENGTH_M) return@mapNotNull null
            // The segment's own ledger id, derived from its name, selects its circuit.
            val ledgerId = RouteMenuBuilder.ledgerIdFromSegmentName(seg.name)
            RoomPolyline(
                segmentId = seg.id,
                name = seg.name,
                circuit = ledgerId?.let { circuitByLedger[it] },
                points = points,
                lengthM = length,
                revision = seg.revision,
            )
        }
        // With no usable polyline, the same view object is returned rather than a copy.
        if (polylines.isEmpty()) view else view.withRoomPolylines(polylines)
    }.getOrDefault(view)
