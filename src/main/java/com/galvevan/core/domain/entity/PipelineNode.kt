package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Узел схемы в координатах **плана** (мм).
 */
@Serializable
data class PipelineNode(
    val id: String,
    val areaId: String,
    val name: String,
    val kind: NodeKind,
    val planXmm: Long,
    val planYmm: Long,
    val elevationMm: Int? = null,          // мм
    val sourceRef: String? = null,
    val importedAt: Long? = null,
    val updatedAt: Long,
    val syncBaseRevision: Int = 0,
)
