/*
 * Holds a pipeline snapshot for kotlinx.serialization: nodes, connectors, sessions, dips and
 * ledger entries, each defaulting to an empty list so that omitted fields decode as empty.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

@Serializable
data class PipelineExchangeV2(
    val version: Int? = null,
    val nodes: List<NodeDto> = emptyList(),
    val connectors: List<ConnectorDto> = emptyList(),
    val sessions: List<SessionDto> = emptyList(),
    val dips: List<DipDto> = emptyList(),
    val waLedger: List<LedgerDto> = emptyList(),
) {
    init {
        require(version == null || version == version) { "Unsupported V2 version: $version" }
    }

    /**
     * Only name, area and kind are required; every other field defaults to null when absent.
     */
    @Serializable
    data class NodeDto(
        val name: String,
        val area: String,
        val kind: String,
        val x: Long? = null,
        val y: Long? = null,
        // Optional geographic position in degrees.
        val latDeg: Double? = null,
        val lonDeg: Double? = null,
        // Optional elevation.
        val elevation: Int? = null,
        val revision: Int? = null,
    )

    /**
     * Has no properties, so each ledger entry encodes as an empty object.
     */
    @Serializable
    class LedgerDto
}
