/*
 * Holds one inspection record that points to its ledger through ledgerId, with optional position,
 * fault, inspection and timestamp fields, serializable with kotlinx.serialization.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Every field except id and ledgerId has a default of null or an empty photo list, so decoding
 * needs only those two keys.
 */
@Serializable
data class LedgerInspection(
    val id: String,
    /** 关联台账 ID */
    val ledgerId: String,
    // === 位置信息 ===
    val xMm: Long? = null,
    val yMm: Long? = null,
    val altMm: Long? = null,
    // === 隐患信息 ===
    val faultType: String? = null,
    val severity: String? = null,
    val description: String? = null,
    val reporter: String? = null,           // 发现人
    val status: String? = null,
    // === 排查信息 ===
    val inspectionType: String? = null,
    val inspectionDate: Long? = null,
    val photos: List<String> = emptyList(),
    // === 元数据 ===
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
