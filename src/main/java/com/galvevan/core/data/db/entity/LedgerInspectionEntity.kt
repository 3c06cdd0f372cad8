package com.galvevan.core.data.db.entity

/**
 * 巡检台账记录。
 *
 * photos 列存储 JSON 数组字符串，缺省为空数组 "[]"。
 */
data class LedgerInspectionEntity(
    val id: String,
    val ledgerId: String,
    val xMm: Long? = null,
    val yMm: Long? = null,
    val altMm: Long? = null,
    val faultType: String? = null,
    val severity: String? = null,
    val description: String? = null,
    val reporter: String? = null,
    val status: String? = null,
    val inspectionType: String? = null,
    val inspectionDate: Long? = null,
    val photos: String = "[]",
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
