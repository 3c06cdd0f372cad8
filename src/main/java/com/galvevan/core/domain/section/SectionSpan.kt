/*
 * Converts pipe segment data given in millimetres into a serializable span measured in metres,
 * from either the exchange wire format or the domain model. Both factory functions convert the
 * same way: a missing depth or diameter becomes 0. Each polyline pair reads its first two entries
 * as x and y, with 0 for any missing entry, and every value is divided by 1000. Plan length and
 * endpoints are recomputed from the polyline on each access rather than stored.
 */
package com.galvevan.core.domain.section

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.PipelineExchangeV2
import kotlinx.serialization.Serializable

/**
 * One pipe span, already in canonical metres. Built from either a wire
 * [PipelineExchangeV2.SegmentDto] or a domain [PipelineSegment], both of
 * which carry millimetres; see [from].
 *
 * - [depthM]  buried depth in *meters*.
 * - [diameterM] pipe diameter in meters.
 * - [polylineM] XY vertices in meters, ordered start → end.
 */
@Serializable
data class SectionSpan(
    val name: String,
    val medium: String,
    val depthM: Double,
    val diameterM: Double,
    val polylineM: List<PlanPoint2>,
) {
    /**
     * Sums distanceTo over each pair of consecutive vertices, so three vertices give two summed
     * distances. An empty or single-vertex polyline yields 0.
     */
    val planLengthM: Double
        get() = polylineM.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }

    /**
     * Null when the polyline is empty.
     */
    val startPoint: PlanPoint2?
        get() = polylineM.firstOrNull()

    /**
     * Null when the polyline is empty; with a single vertex it equals startPoint.
     */
    val endPoint: PlanPoint2?
        get() = polylineM.lastOrNull()

    companion object {
        // Divisor for every millimetre-to-metre conversion in both factories, so 2500 mm becomes
        // 2.5 m.
        const val MM_PER_M: Double = 1_000.0

        /** Lifts a wire [PipelineExchangeV2.SegmentDto] (mm polylines) into a canonical [SectionSpan]. */
        fun from(dto: PipelineExchangeV2.SegmentDto): SectionSpan = SectionSpan(
            name = dto.name,
            medium = dto.medium,
            depthM = (dto.burialDepth?.toDouble() ?: 0.0) / MM_PER_M,
            diameterM = (dto.diameter?.toDouble() ?: 0.0) / MM_PER_M,
            polylineM = dto.polyline.map { pair ->
                PlanPoint2(
                    xM = (pair.getOrElse(0) { 0L }).toDouble() / MM_PER_M,
                    yM = (pair.getOrElse(1) { 0L }).toDouble() / MM_PER_M,
                )
            },
        )

        /** Lifts a domain [PipelineSegment] (mm polylines) into a [SectionSpan]. */
        fun from(seg: PipelineSegment): SectionSpan = SectionSpan(
            name = seg.name,
            medium = seg.medium.name,
            depthM = (seg.burialDepthMm?.toDouble() ?: 0.0) / MM_PER_M,
            diameterM = (seg.diameterMm?.toDouble() ?: 0.0) / MM_PER_M,
            polylineM = seg.planPolyline.map { pair ->
                PlanPoint2(
                    xM = (pair.getOrElse(0) { 0L }).toDouble() / MM_PER_M,
                    yM = (pair.getOrElse(1) { 0L }).toDouble() / MM_PER_M,
                )
            },
        )
    }
}
