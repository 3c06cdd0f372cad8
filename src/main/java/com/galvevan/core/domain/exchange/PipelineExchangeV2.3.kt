/*
 * Serializable model of a pipeline exchange document, where only format and version are required
 * and every other section may be left out.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * A missing areas, nodes or segments key decodes to an empty list, while a missing junctions,
 * ledger, inspections or standards key decodes to null, which keeps "absent" apart from "empty".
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
    val ledger: List<LedgerEntryDto>? = null,
    val inspections: List<InspectionDto>? = null,
    val standards: List<StandardDto>? = null,
) {
    /**
     * Only name is required, and a missing description decodes to null.
     */
    @Serializable
    data class AreaDto(val name: String, val description: String? = null)
}
