/*
 * Stores an area's pipeline network of nodes and the segments between them. A whole area can be
 * replaced in one call, while single segments are inserted, rewired or deleted, and have their
 * geometry and attributes upserted separately. Several members have defaults, so implementations
 * may leave them out.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment

/** 管线仓库契约。 */
interface PipelineRepository {
    /**
     * Swaps all nodes and segments of one area for the given lists and returns an Int result.
     */
    suspend fun replaceForArea(
        areaId: String,
        nodes: List<PipelineNode>,
        segments: List<PipelineSegment>,
    ): Int

    suspend fun nodesOf(areaId: String): List<PipelineNode>

    suspend fun segmentsOf(areaId: String): List<PipelineSegment>

    /**
     * Defaults to an empty list, so an implementation that does not override it looks the same as
     * an empty store.
     */
    suspend fun allSegments(): List<PipelineSegment> = emptyList()

    suspend fun segmentById(id: String): PipelineSegment?

    suspend fun nodeById(id: String): PipelineNode?

    suspend fun insertNode(node: PipelineNode) {}

    suspend fun insertSegment(segment: PipelineSegment)

    /**
     * The default changes nothing and returns false, so false must be read as no update made.
     */
    suspend fun updateSegmentEndpoints(
        segmentId: String,
        startNodeId: String?,
        endNodeId: String?,
        updatedAt: Long,
    ): Boolean = false

    suspend fun deleteSegment(id: String)

    suspend fun upsertNodeAttributes(node: PipelineNode)

    suspend fun upsertSegmentGeometry(segment: PipelineSegment)

    suspend fun upsertSegmentAttributes(segment: PipelineSegment)
}
