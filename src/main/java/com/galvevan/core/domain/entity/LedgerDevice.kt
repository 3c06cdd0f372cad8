/*
 * Holds one device record as an immutable value that kotlinx.serialization can encode and decode;
 * only id, circuit, seq and name are required.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so input may omit them, and lat and lon can each be set without
 * the other.
 */
@Serializable
data class LedgerDevice(
    val id: String,
    val circuit: String,
    val seq: Int,
    val no: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val name: String,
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
