/*
 * Describes one modeling-sync-v1 batch as a kotlinx.serialization data class holding segments,
 * optional nodes and junctions, and change records reused from ModelingChangesV1, stamped with
 * export time and exporter version. format and version default to the companion constants, so a
 * batch built in code gets them without passing them. nodes and junctions are nullable, so an
 * omitted list stays distinct from an empty one, while segments and records fall back to empty.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

/**
 * modeling-sync-v1 同步批次。
 */
@Serializable
data class ModelingSyncV1(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val exportedAt: String,
    val exporterVersion: String,
    val batchId: String? = null,
    val segments: List<SegmentDto> = emptyList(),
    val nodes: List<NodeDto>? = null,
    val junctions: List<JunctionDto>? = null,
    val records: List<ModelingChangesV1.RecordDto> = emptyList(),
) {
    /**
     * Geometry is a list of Long coordinate lists, empty by default, with an optional geoPolyline
     * of PipelineExchangeV2 points alongside it.
     */
    @Serializable
    data class SegmentDto(
        val name: String,
        val area: String,
        val medium: String,
        val polyline: List<List<Long>> = emptyList(),
        val geoPolyline: List<PipelineExchangeV2.GeoPointDto>? = null,
        val geometrySource: String? = null,
        val revision: Int? = null,
        val baseRevision: Int? = null,
        val surveyedAt: Long? = null,
        val diameter: Int? = null,
        val burialDepth: Int? = null,
        val remark: String? = null,
        val segmentId: String? = null,
        val startNode: String? = null,
        val endNode: String? = null,
    )

    @Serializable
    data class NodeDto(
        val name: String,
        val area: String,
        val kind: String? = null,
        val elevation: Int? = null,
        val revision: Int? = null,
        val baseRevision: Int? = null,
        val nodeId: String? = null,
    )

    /**
     * A junction refers to its host by name plus chainageM, a Double position along it; only host,
     * chainageM and type are required.
     */
    @Serializable
    data class JunctionDto(
        val host: String,
        val chainageM: Double,
        val type: String,
        val area: String? = null,
        val branch: String? = null,
        val node: String? = null,
        val note: String? = null,
        val diameter: Int? = null,
        val revision: Int? = null,
        val baseRevision: Int? = null,
        val junctionId: String? = null,
    )

    companion object {
        /**
         * Default value of the format field for any batch built without one.
         */
        const val FORMAT = "modeling-sync-v1"
        const val VERSION = 1
    }
}
