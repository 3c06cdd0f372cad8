/*
 * Converts a pipeline segment, taken from either the exchange DTO or the domain entity, into one
 * minimal input for 3D scene building. Plan polyline points are turned from millimetres into
 * metres, while diameter and burial depth stay in millimetres.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.exchange.PipelineExchangeV2

/**
 * 最小化管段输入。
 * 折线点均为米（由毫米换算）。
 */
data class SceneSegmentInput(
    val name: String,
    val area: String,
    val medium: String,
    val polylineM: List<Pair<Double, Double>>,
    val diameterMm: Int?,
    val burialDepthMm: Int?,
) {
    companion object {
        private const val MM_PER_M = 1000.0

        /**
         * Only the first two values of each point are read, and a missing one becomes 0. So [1500,
         * 2300] gives (1.5, 2.3) and [1500] gives (1.5, 0.0).
         */
        fun from(dto: PipelineExchangeV2.SegmentDto): SceneSegmentInput = SceneSegmentInput(
            name = dto.name,
            area = dto.area,
            medium = dto.medium,
            polylineM = dto.polyline.map { p ->
                (p.getOrElse(0) { 0L }.toDouble() / MM_PER_M) to (p.getOrElse(1) { 0L }.toDouble() / MM_PER_M)
            },
            diameterMm = dto.diameter,
            burialDepthMm = dto.burialDepth,
        )

        /**
         * Points convert the same way; area comes from the area id and medium from its name.
         */
        fun from(seg: PipelineSegment): SceneSegmentInput = SceneSegmentInput(
            name = seg.name,
            area = seg.areaId,
            medium = seg.medium.name,
            polylineM = seg.planPolyline.map { p ->
                (p.getOrElse(0) { 0L }.toDouble() / MM_PER_M) to (p.getOrElse(1) { 0L }.toDouble() / MM_PER_M)
            },
            diameterMm = seg.diameterMm,
            burialDepthMm = seg.burialDepthMm,
        )
    }
}
