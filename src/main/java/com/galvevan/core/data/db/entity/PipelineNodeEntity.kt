package com.galvevan.core.data.db.entity

/**
 * 管线节点。kind 以字符串存储。
 */
data class PipelineNodeEntity(
    val id: String,
    val areaId: String,
    val name: String,
    val kind: String,
    val planXmm: Long,
    val planYmm: Long,
    val elevationMm: Int? = null,
    val sourceRef: String? = null,
    val importedAt: Long? = null,
    val updatedAt: Long,
    val syncBaseRevision: Int = 0,
)
