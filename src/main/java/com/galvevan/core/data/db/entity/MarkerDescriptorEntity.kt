package com.galvevan.core.data.db.entity

/**
 * 校准标志物描述符（名称 + imgdb 文件名 + 物理尺寸）。
 */
data class MarkerDescriptorEntity(
    val id: String,
    val areaId: String,
    val name: String,
    val imgdbFile: String,
    val physicalWidthMm: Int,
    val physicalHeightMm: Int,
    val note: String? = null,
    val createdAt: Long,
)
