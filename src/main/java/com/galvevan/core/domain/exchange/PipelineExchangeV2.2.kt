/*
 * Models a pipeline exchange document as a serializable record with required format and version
 * fields, plus lists of areas, junctions, nodes, segments, ledger entries, inspections and
 * standards; isEmpty treats null and empty lists alike.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, only format and version must be present when decoding; absent fields
 * take their defaults.
 */
@Serializable
data class PipelineExchangeV2(
    val format: String,
    val version: Int,
    val generatedAt: String? = null,
    val coordinateSystem: CoordinateSystem? = null,
    val transform: Transform? = null,
    val areas: List<AreaDto> = emptyList(),
    val junctions: List<JunctionDto>? = null,
    val nodes: List<NodeDto> = emptyList(),
    val segments: List<SegmentDto> = emptyList(),
    val ledger: List<LedgerDto>? = null,
    val inspections: List<InspectionDto>? = null,
    val standards: List<StandardDto>? = null
) {


    companion object {
        /**
         * Paired with the format and version properties.
         */
        const val FORMAT = "pipeline-exchange-v2"
        const val VERSION = 2}

    // True when no list holds any entry; a null list counts as empty.
    fun isEmpty(): Boolean =
        areas.isEmpty() && junctions.isNullOrEmpty() &&
            nodes.isEmpty() && segments.isEmpty()
            && ledger.isNullOrEmpty() && inspections.isNullOrEmpty() && standards.isNullOrEmpty()


}
