/*
 * The outer class holds no properties and only groups the two data classes, which
 * kotlinx.serialization encodes and decodes as records.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

// Exchange format with nested transfer classes for junctions and ledger entries.
@Serializable
class PipelineExchangeV2 {
    /**
     * Decoding requires host, chainageM and type; the four nullable properties fall back to null
     * when absent from the input.
     */
    @Serializable
    data class JunctionDto(
        val host: String,
        val chainageM: Double,
        val type: String,
        val branch: String? = null, val node: String? = null,
        val note: String? = null, val diameter: Int? = null
    )
    /**
     * Only id, circuit, seq and name are required; every other property may be missing and then
     * reads as null.
     */
    @Serializable
    data class LedgerDto(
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
        val deviceType: String? = null
    )
}
