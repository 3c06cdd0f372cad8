/*
 * Defines the serializable exchange record for a pipeline with its stakes, coordinate system,
 * transform and segments.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * When decoding, schemaVersion may be missing and then takes the PipelineExchange constant.
 */
@Serializable
data class PipelineExchangeV2(
    val schemaVersion: Int = PipelineExchange.SCHEMA_VERSION,
    val pipeline: PipelineDto,
    val stakes: List<StakeDto>,
    val coordinateSystem: CoordinateSystem,
    val transform: Transform,
    val segments: List<SegmentDto>,
) {
    /**
     * Only name, area and medium are required; a missing polyline decodes as an empty list, other
     * fields as null.
     */
    @Serializable
    data class SegmentDto(
        val name: String,
        val area: String,
        val medium: String,
        val polyline: List<List<Long>> = emptyList(),
        // Optional geographic geometry of the segment.
        val geoPolyline: List<GeoPointDto>? = null,
        val diameter: Int? = null,
        val burialDepth: Int? = null,
        val geometrySource: String? = null,
        val revision: Int? = null,
    )
}
