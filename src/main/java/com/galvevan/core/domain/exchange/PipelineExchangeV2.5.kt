/*
 * Describes a serializable export of one pipeline project: its ids and name, an optional
 * geographic origin, its nodes and its inspections.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * The version defaults to 2, so decoded input that omits it still reads as 2.
 */
@Serializable
data class PipelineExchangeV2(
    val version: Int = 2,
    val exportedAtEpochSeconds: Long,
    val originalProjectId: String,
    val originalProjectName: String,
    val projectOrigin: GeoPointDto?,
    val nodes: List<PipelineNode>,
    val inspections: List<InspectionDto>
) {
    /**
     * Latitude and longitude are in degrees, and nothing here checks their range.
     */
    @Serializable
    data class GeoPointDto(
        val latDeg: Double,
        val lonDeg: Double
    )

    /**
     * Only id and ledgerId are required. Every other field has a default, so input that omits them
     * decodes to null, or to an empty photos list.
     */
    @Serializable
    data class InspectionDto(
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
        val photos: List<String> = emptyList(),
        val createdAt: Long? = null,
        val updatedAt: Long? = null
    )
}
