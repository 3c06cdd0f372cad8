package com.galvevan.core.data.db.entity

/**
 * 光缆电路设备台账。
 */
data class LedgerDeviceEntity(
    val id: String,
    val circuit: String,           // 光缆电路
    val seq: Int,                  // 序号
    val no: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val name: String,              // 设备名称 — 必填
    val cablePath: String? = null,
    val location: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val cableModel: String? = null,
    val length: Double? = null,
    val commissionDate: String? = null,
    val remark: String? = null,
    val deviceType: String? = null,
)
