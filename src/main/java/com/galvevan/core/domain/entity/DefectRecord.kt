package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * 缺陷记录（点级）。
 * value 单位 mm、distance 单位 mm。
 */
@Serializable
data class DefectRecord(
    val id: String,
    val pointId: String,
    val category: DefectCategory,
    val severity: Severity,
    val description: String? = null,
    val measuredValueMm: Int? = null,
    val distanceMm: Int? = null,
    val createdAt: Long,
)
