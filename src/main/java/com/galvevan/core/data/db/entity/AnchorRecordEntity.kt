package com.galvevan.core.data.db.entity

/**
 * Anchor record belonging to an area.
 */
data class AnchorRecordEntity(
    val id: String,
    val areaId: String,
    val kind: String,
    val markerName: String? = null,
    val poseJson: String,
    val alignmentId: String? = null,
    val validRadiusM: Float? = null,
    val createdAt: Long,
)
