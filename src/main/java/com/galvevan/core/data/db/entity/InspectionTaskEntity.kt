/*
 * Holds one inspection task's record as plain immutable data, with optional descriptive fields for
 * the patrol details.
 */
package com.galvevan.core.data.db.entity

/**
 * Only id, areaId, name, status, createdAt and updatedAt must be passed; every optional field
 * starts as null and syncState starts as "LOCAL".
 */
data class InspectionTaskEntity(
    val id: String,
    val areaId: String,
    val name: String,
    val assignee: String? = null,
    val status: String,
    val plannedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val syncState: String = "LOCAL",
    val patrolType: String? = null,        // 巡检类型
    val weather: String? = null,           // 天气
    val lineName: String? = null,          // 线路名称
    val terminalRange: String? = null,     // 终端范围
    val patrolScope: String? = null,       // 巡检范围
    val handlingOpinion: String? = null,   // 处理意见
    val remark: String? = null,            // 备注
)
