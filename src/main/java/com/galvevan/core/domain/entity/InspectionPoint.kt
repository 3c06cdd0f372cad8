package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * 巡视实录：单条已检点位。
 */
@Serializable
data class InspectionPoint(
    val id: String,
    val taskId: String,
    val segmentId: String? = null,
    val nodeId: String? = null,
    val poseJson: String,
    val planXmm: Long? = null,
    val planYmm: Long? = null,
    val note: String? = null,
    val inspector: String? = null,
    val inspectedAt: Long,
    val anchorRecordId: String? = null
)
