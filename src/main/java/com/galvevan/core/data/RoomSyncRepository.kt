package com.galvevan.core.data

import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.domain.contract.SyncOutboxItem
import com.galvevan.core.domain.contract.SyncRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction

/**
 * [SyncRepository] backed by Room.
 *
 * Reading the cached rows, advancing a row's applied sync revision, accounting for the
 * locally-ahead-protected rows, the change log and the sync outbox all suspend behind the
 * [accessGate] warm-up before touching the database.
 */
internal class RoomSyncRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : SyncRepository {

    override suspend fun allSegments(): List<PipelineSegment> {
        // If accessGate throws, the exception propagates and the DAO is never reached; the other
        // methods follow the same order.
        accessGate()
        return database.pipelineDao().allSegments().map { it.toDomain() }
    }

    // Passes the id and revision straight to the DAO update; the domain object is neither read nor
    // mapped.
    override suspend fun markSegmentSynced(id: String, syncBaseRevision: Int) {
        accessGate()
        database.pipelineDao().updateSyncBaseRevision(id, syncBaseRevision)
    }

    override suspend fun countLocallyAheadProtected(): Int {
        accessGate()
        return database.pipelineDao().countLocallyAheadProtected()
    }

    override suspend fun allNodes(): List<PipelineNode> {
        accessGate()
        return database.pipelineDao().allNodes().map { it.toDomain() }
    }

    override suspend fun markNodeSynced(id: String, syncBaseRevision: Int) {
        accessGate()
        database.pipelineDao().updateNodeSyncBaseRevision(id, syncBaseRevision)
    }

    override suspend fun allJunctions(): List<SegmentJunction> {
        accessGate()
        return database.segmentJunctionDao().all().map { it.toDomain() }
    }

    override suspend fun markJunctionSynced(id: String, syncBaseRevision: Int) {
        accessGate()
        database.segmentJunctionDao().updateSyncBaseRevision(id, syncBaseRevision)
    }

    override suspend fun pendingChanges(): List<GeometryChangeRecord> {
        accessGate()
        return database.changeLogDao().pending().map { it.toDomain() }
    }

    override suspend fun markChangesSynced(ids: List<String>, syncState: String) {
        // An empty list returns before the gate, so a caller with nothing to mark neither waits
        // nor queries.
        if (ids.isEmpty()) return
        accessGate()
        database.changeLogDao().markState(ids, syncState)
    }

    override suspend fun pendingChangeCount(): Int {
        accessGate()
        return database.changeLogDao().countPending()
    }

    override suspend fun upsertOutbox(item: SyncOutboxItem) {
        accessGate()
        database.syncOutboxDao().upsert(item.toEntity())
    }

    override suspend fun outboxById(id: String): SyncOutboxItem? {
        accessGate()
        // The safe call maps only a found row; a missing id yields null.
        return database.syncOutboxDao().byId(id)?.toDomain()
    }

    // The now and limit values go to the DAO unchanged, so selection and ordering come from its
    // query.
    override suspend fun dueOutbox(now: Long, limit: Int): List<SyncOutboxItem> {
        accessGate()
        return database.syncOutboxDao().due(now, limit).map { it.toDomain() }
    }

    override suspend fun outboxPendingCount(): Int {
        accessGate()
        return database.syncOutboxDao().countPending()
    }
}
