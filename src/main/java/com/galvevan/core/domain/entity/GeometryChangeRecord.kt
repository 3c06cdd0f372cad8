package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Record of a single geometry change on a segment: the geometry before and
 * after, plus the RTK quality data and origin details it was applied with.
 */
@Serializable
data class GeometryChangeRecord(
    val id: String,
    val areaId: String,
    val segmentId: String,
    val operation: GeometryOperation,
    val beforeJson: String? = null,
    val afterJson: String,
    val rtkTier: String? = null,
    val hdop: Double? = null,
    val satellites: Int? = null,
    val calibrationRef: String? = null,
    val operator: String? = null,
    val deviceFingerprint: String? = null,
    val appVersion: String? = null,
    val appliedAt: Long,
    val syncState: String = "LOCAL",
    val note: String? = null
)
