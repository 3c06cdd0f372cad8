package com.galvevan.core.data.db.entity

/**
 * Marker Alignment calibration record for an area.
 */
data class AlignmentRecordEntity(
    val id: String,
    val areaId: String,
    val markerName: String,
    val method: String,
    val scale: Double,
    val rotationDeg: Double,
    val translationXMm: Long,
    val translationYMm: Long,
    val residualErrorMm: Int? = null,
    val supportMarkers: String? = null,
    val createdAt: Long,
)
