/*
 * Immutable, serializable record of one pipeline segment in an area, holding its medium, optional
 * end nodes, a plan polyline as lists of Long values, sizes, import details and revision counters.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Only id, areaId, name, medium and updatedAt lack defaults, so decoding may omit the rest.
 * geometrySource then falls back to IMPORT, and both revision counters fall back to zero.
 */
@Serializable
data class PipelineSegment(
    val id: String,
    val areaId: String,
    val name: String,
    val medium: Medium,
    val startNodeId: String? = null,
    val endNodeId: String? = null,
    val planPolyline: List<List<Long>> = emptyList(),
    val diameterMm: Int? = null,
    val burialDepthMm: Int? = null,
    val sourceRef: String? = null,
    val importedAt: Long? = null,
    val geometrySource: GeometrySource = GeometrySource.IMPORT,
    val revision: Int = 0,
    val surveyedAt: Long? = null,
    val syncBaseRevision: Int = 0,
    val updatedAt: Long,
)
