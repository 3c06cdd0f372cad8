/*
 * Feeds the sync process. Pending geometry changes are read, counted and marked synced in batches.
 * An outbox queue holds operations with their state, retry count and next attempt time. Full
 * snapshots of segments, nodes and junctions let each item be marked synced at a base revision,
 * and optional members default to empty lists or no-ops.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction

/** 同步仓库契约(变更记录 + 出站队列)。 */
interface SyncRepository {
    suspend fun pendingChanges(): List<GeometryChangeRecord>

    suspend fun pendingChangeCount(): Int

    /**
     * Marks every listed change id with the given syncState in a single call.
     */
    suspend fun markChangesSynced(
        ids: List<String>,
        syncState: String,
    )

    suspend fun outboxById(id: String): SyncOutboxItem?

    suspend fun upsertOutbox(item: SyncOutboxItem)

    /**
     * Returns at most limit outbox items that are due at time now.
     */
    suspend fun dueOutbox(
        now: Long,
        limit: Int,
    ): List<SyncOutboxItem>

    suspend fun allSegments(): List<PipelineSegment>

    suspend fun allJunctions(): List<SegmentJunction> = emptyList()

    /** 全量节点快照。 */
    suspend fun allNodes(): List<PipelineNode> = emptyList()

    /**
     * Unlike the node and junction variants, this one has no default, so every implementation must
     * provide it.
     */
    suspend fun markSegmentSynced(
        id: String,
        syncBaseRevision: Int,
    )

    /** 节点/连接线的同步基线回写。默认 no-op。 */
    suspend fun markNodeSynced(
        id: String,
        syncBaseRevision: Int,
    ) {}

    suspend fun markJunctionSynced(
        id: String,
        syncBaseRevision: Int,
    ) {}

    suspend fun countLocallyAheadProtected(): Int

    suspend fun outboxPendingCount(): Int
}
