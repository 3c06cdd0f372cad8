/*
 * Holds one alignment result for an area: marker, method, scale, rotation in degrees, millimetre
 * translation and optional residual error.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * The serializer generated here treats residualErrorMm and supportMarkers as optional, decoding
 * them as null when absent.
 */
@Serializable
data class AlignmentRecord(
    val id: String,
    val areaId: String,
    val markerName: String,
    val method: AlignmentMethod,
    val scale: Double,
    val rotationDeg: Double,
    val translationXMm: Long,
    val translationYMm: Long,
    val residualErrorMm: Int? = null,
    val supportMarkers: String? = null,
    val createdAt: Long,
)
