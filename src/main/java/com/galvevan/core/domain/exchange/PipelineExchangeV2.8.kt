/*
 * Describes one ledger entry as a serializable record: id, circuit, seq and name are required, and
 * every other field defaults to null, so input that omits it still decodes.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * The outer class has no members of its own and only groups LedgerDto.
 */
@Serializable
class PipelineExchangeV2 {
    // Fields of one ledger entry.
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
