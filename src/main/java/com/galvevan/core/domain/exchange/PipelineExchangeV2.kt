/*
 * Converts metres to whole millimetres for exchange data.
 * Models a pipeline exchange document as a serializable record with required format and version
 * fields, plus lists of areas, junctions, nodes, segments, ledger entries, inspections and
 * standards; isEmpty treats null and empty lists alike.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.floor

/** 米换成 mm 整数，四舍五入（半数远离零）。 */
public fun gkMetersToMm(meters: Double): Long {
    val mm = meters * 1000.0
    // A product of 2.5 gives 3, and -2.5 gives -3.
    return (if (mm >= 0.0) floor(mm + 0.5) else ceil(mm - 0.5)).toLong()
}

/**
 * With kotlinx.serialization, only format and version must be present when decoding; absent fields
 * take their defaults. A missing areas, nodes or segments key decodes to an empty list, while a
 * missing junctions, ledger, inspections or standards key decodes to null, which keeps "absent"
 * apart from "empty".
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

    /**
     * Only name is required, and a missing description decodes to null.
     */
    @Serializable
    data class AreaDto(val name: String, val description: String? = null)

    /**
     * Only type is required; every other field defaults to null, so decoded input may leave those
     * fields out.
     */
    @Serializable
    data class CoordinateSystem(
        val type: String,
        val geodetic: String? = null,
        val projection: String? = null,
        val zone: String? = null,
        val centralMeridian: Double? = null,
        val falseEastingM: Long? = null,
        val unit: String? = null,
        val verticalDatum: String? = null,
    )

    /**
     * Only type is required when decoding; a missing params field becomes an empty list, and a
     * missing note becomes null.
     */
    @Serializable
    data class Transform(
        val type: String,
        val params: List<Double> = emptyList(),
        val note: String? = null,
    )

    /**
     * Latitude and longitude are in degrees, and nothing here checks their range.
     */
    @Serializable
    data class GeoPointDto(
        val latDeg: Double,
        val lonDeg: Double
    )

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
     * Only name, area and medium are required; a missing polyline decodes as an empty list, other
     * fields as null.
     */
    @Serializable
    data class SegmentDto(
        val name: String,
        val area: String,
        val medium: String,
        val polyline: List<List<Long>> = emptyList(),
        // Optional geographic geometry of the segment.
        val geoPolyline: List<GeoPointDto>? = null,
        val diameter: Int? = null,
        val burialDepth: Int? = null,
        val geometrySource: String? = null,
        val revision: Int? = null,
    )

    /**
     * Only id, circuit, seq and name are required; every other property may be missing and then
     * reads as null.
     */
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

    @Serializable
    data class StandardDto(
        val id: String,
        val category: String,
        val title: String,
        val content: String,
        val tags: List<String> = emptyList(),
        val source: String? = null,      // 来源说明
    )
}
