/*
 * Defines the kotlinx.serialization wire format for exchanging a pipeline topology. A top-level
 * envelope carries a format identifier and version, an optional generation time and coordinate
 * system, and flat lists of areas, nodes and segments. Nodes and segments point to their area by
 * name string rather than being nested inside it, so those names must match an AreaDto name for
 * the link to resolve. Properties with defaults may be left out of the input when decoding: lists
 * come back empty and optional fields come back null. Segment polylines are lists of integer
 * lists, and nothing here fixes how many values each point holds.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * DTO (Wire Format) of a versioned exchange format for pipeline topology.
 *
 * @param format Format identifier, see [com.galvevan.core.domain.exchange.PipelineExchangeV1.Companion.FORMAT]
 * @param version Format version, see [com.galvevan.core.domain.exchange.PipelineExchangeV1.Companion.VERSION]
 * @param generatedAt Optional - when this pipeline exchange file was generated
 * @param coordinateSystem Optional - coordinate system of the exchanged positions
 * @param areas List of Areas in this Pipeline
 * @param nodes List of known Nodes of this Pipeline
 * @param segments List of known Segments of this Pipeline
 */
@Serializable
data class PipelineExchangeV1(
    val format: String,
    val version: Int,
    val generatedAt: String? = null,
    val coordinateSystem: CoordinateSystem? = null,
    val areas: List<AreaDto> = emptyList(),
    val nodes: List<NodeDto> = emptyList(),
    val segments: List<SegmentDto> = emptyList(),
) {
    /**
     * Nothing in these classes checks that a decoded format or version equals these constants, so
     * a reader has to compare them itself before trusting the content.
     */
    companion object {
        /**
         * This is the identifier expected in the format field. Because it is a const val, it is
         * inlined into calling code at compile time.
         */
        const val FORMAT = "pipeline-exchange-v1"
        /**
         * Also inlined at compile time, so code compiled against one value keeps that value until
         * it is rebuilt.
         */
        const val VERSION = 1
    }

    /**
     * pipeline-exchange-v1 Area Sub-DTO
     * @param name Name of an Area within its parent Pipeline
     * @param description Optional - Description associated with the Area
     */
    @Serializable
    data class AreaDto(
        val name: String,
        val description: String? = null
    )

    /**
     * Coordinate System for this pipeline-exchange-v1
     * @param type Axis (plane) type of the coordinate system
     * @param unit Unit of Measurement (Scale)
     */
    @Serializable
    data class CoordinateSystem(
        val type: String,
        val unit: String,
    )

    /**
     * pipeline-exchange-v1 Node Sub-DTO
     *
     * @param name Name of the Node within its parent Pipeline
     * @param area Name of the corresponding [AreaDto] for this node
     * @param kind String Identifier for the kind of node
     * @param x x-axis
     * @param y y-axis
     * @param elevation Optional - elevation of the node
     */
    @Serializable
    data class NodeDto(
        val name: String,
        val area: String,
        val kind: String,
        val x: Int,
        val y: Int,
        val elevation: Int? = null,
    )

    /**
     * pipeline-exchange-v1 Segment Sub-DTO
     *
     * @param name Name of the Segment within its parent Pipeline
     * @param area Name of the corresponding [AreaDto] for this segment
     * @param medium String Identifier for the medium of the segment
     * @param polyline Points of the segment's path
     * @param diameter Optional - diameter of the segment
     * @param burialDepth Optional - burial depth of the segment
     */
    @Serializable
    data class SegmentDto(
        val name: String,
        val area: String,
        val medium: String,
        val polyline: List<List<Int>> = emptyList(),
        val diameter: Int? = null,
        val burialDepth: Int? = null
    )
}
