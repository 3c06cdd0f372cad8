/*
 * Represents an inspection task within an area, serializable with kotlinx serialization.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * When omitted, assignee and plannedAt default to null and status defaults to PENDING.
 */
@Serializable
data class InspectionTask(
    val id: String,
    val areaId: String,
    val name: String,
    val assignee: String? = null,
    val status: TaskStatus = TaskStatus.PENDING,
    val plannedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long
)
