package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/** 岔口數據模型 */
@Serializable
data class SegmentJunction(
    val id: String,
    val areaId: String,
    /** 宿主管道线段 id */
    val hostSegmentId: String,
    /** 岔口距宿主线段起点的沿管距离（米） */
    val chainageM: Double,
    val type: JunctionType,
    /** 支/分出線段 id */
    val branchSegmentId: String? = null,
    /** 关联节点 id */
    val nodeId: String? = null,
    /** 支线直径 mm */
    val diameterMm: Int? = null,
    val note: String? = null,
    val source: JunctionSource = JunctionSource.MANUAL,
    val createdAt: Long,
    val updatedAt: Long,
    val syncBaseRevision: Int = 0
)
