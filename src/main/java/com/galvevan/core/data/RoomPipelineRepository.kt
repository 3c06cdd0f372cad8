/*
 * Room-backed storage for pipeline nodes and segments: reads map DAO entities to domain objects,
 * and writes map domain objects back to entities. Every public method first awaits accessGate, so
 * a caller-supplied suspend check can hold up or abort an operation before any query runs; by
 * default it does nothing. Multi-step writes run inside Room transactions, so their reads, deletes
 * and inserts commit together or roll back together.
 */
package com.galvevan.core.data

import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.entity.PipelineNodeEntity
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment

class RoomPipelineRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {}
) : PipelineRepository {

    override suspend fun nodesOf(areaId: String): List<PipelineNode> {
        accessGate()
        return database.pipelineDao().nodesOf(areaId).map { it.toDomain() }
    }

    override suspend fun segmentsOf(areaId: String): List<PipelineSegment> {
        accessGate()
        return database.pipelineDao().segmentsOf(areaId).map { it.toDomain() }
    }

    override suspend fun nodeById(id: String): PipelineNode? {
        accessGate()
        return database.pipelineDao().nodeById(id)?.toDomain()
    }

    override suspend fun segmentById(id: String): PipelineSegment? {
        accessGate()
        return database.pipelineDao().segmentById(id)?.toDomain()
    }

    override suspend fun allSegments(): List<PipelineSegment> {
        accessGate()
        return database.pipelineDao().allSegments().map {
            it.toDomain()
        }
    }

    // Replaces an area's data while keeping protected segments, the nodes they link
    // and locally edited nodes; returns the number of kept protected segment ids.
    override suspend fun replaceForArea(
        areaId: String,
        nodes: List<PipelineNode>,
        segments: List<PipelineSegment>
    ): Int {
        accessGate()
        // The lambda's last expression, protectedSegmentIds.size, becomes the return value. An
        // exception at any step rolls back the deletes already made, so an area is never left
        // half-replaced.
        return database.withTransaction {
        val dao = database.pipelineDao()

        val existingNodes = dao.nodesOf(areaId)

        val existingSegmentsForArea = dao.segmentsOf(areaId)
        // Protection is read from the stored rows, not from the incoming segments, so a flag in
        // new data cannot protect or unprotect anything.
        val protectedSegments = existingSegmentsForArea.filter { it.isProtected }
        val protectedSegmentIds = protectedSegments.map { it.id }.toSet()
        val protectedSegmentNames = protectedSegments.map { it.name }.toSet()

        // Branching here means the except-variant is only ever called with a non-empty id list.
        if (protectedSegmentIds.isEmpty()) {
            dao.deleteSegmentsForArea(areaId)
        } else {
            dao.deleteSegmentsForAreaExcept(areaId, protectedSegmentIds.toList())
        }

        // Null endpoints are dropped. A protected segment running from n1 to null keeps only n1.
        val protectedLinkedNodeIds = protectedSegments
            .flatMap { listOf(it.startNodeId, it.endNodeId) }
            .filterNotNull()
            .toSet()

        val locallyEditedNodeIds = existingNodes
            .filter { it.isLocallyEdited() }
            .map { it.id }
            .toSet()

        // A node survives if a protected segment links it or if it was edited locally. An id in
        // both sets counts once.
        val nodeKeepIds = (protectedLinkedNodeIds + locallyEditedNodeIds).toList().distinct()
        // Names are collected so an incoming node that reuses a kept node's name under a different
        // id is also skipped.
        val keptNodeNames = existingNodes
            .filter { it.id in nodeKeepIds }
            .map { it.name }
            .toSet()

        if (nodeKeepIds.isEmpty()) {
            dao.deleteNodesForArea(areaId)
        } else {
            dao.deleteNodesForAreaExcept(areaId, nodeKeepIds)
        }

        // distinctBy keeps the first node seen for each id. For incoming A(id1), B(id1) and C(id2,
        // same name as a kept node), only A is upserted.
        val nodesToUpsert = nodes
            .distinctBy { it.id }
            .filterNot { it.id in nodeKeepIds || it.name in keptNodeNames }
            .map { it.toEntity() }

        if (nodesToUpsert.isNotEmpty()) {
            dao.upsertNodes(nodesToUpsert)
        }

        // Incoming segments are filtered the same way, against the protected segments' ids and
        // names, so kept rows are never overwritten or duplicated by name.
        val segmentsToInsert = segments
            .distinctBy { it.id }
            .filterNot { it.id in protectedSegmentIds || it.name in protectedSegmentNames }
            .map { it.toEntity() }

        if (segmentsToInsert.isNotEmpty()) {
            dao.insertSegments(segmentsToInsert)
        }

        protectedSegmentIds.size
        }
    }

    override suspend fun upsertSegmentGeometry(segment: PipelineSegment) {
        accessGate()
        database.withTransaction {
            val entity = segment.toEntity()
            val dao = database.pipelineDao()
            // updateSegmentGeometry returns the number of rows changed. Only the geometry,
            // revision and timestamp columns are written here, so attribute columns keep their
            // stored values.
            val updated = dao.updateSegmentGeometry(
                id = entity.id,
                planPolyline = entity.planPolyline,
                geometrySource = entity.geometrySource,
                revision = entity.revision,
                surveyedAt = entity.surveyedAt,
                updatedAt = entity.updatedAt
            )
            // Zero means no row has this id yet, so the whole entity is written instead.
            if (updated == 0) {
                database.pipelineDao().upsertSegment(entity)
            }
        }
    }

    override suspend fun upsertSegmentAttributes(segment: PipelineSegment) {
        accessGate()
        database.withTransaction {
            val entity = segment.toEntity()
            val dao = database.pipelineDao()
            // This mirrors the geometry path: the attribute columns, revision and timestamp are
            // changed, and geometry is left as stored. A full upsert follows only when no row
            // matched.
            val updated = dao.updateSegmentAttributes(
                id = entity.id,
                medium = entity.medium,
                diameterMm = entity.diameterMm,
                burialDepthMm = entity.burialDepthMm,
                revision = entity.revision,
                updatedAt = entity.updatedAt
            )
            if (updated == 0) {
                database.pipelineDao().upsertSegment(entity)
            }
        }
    }

    override suspend fun upsertNodeAttributes(node: PipelineNode) {
        accessGate()
        database.withTransaction {
            val entity = node.toEntity()
            val dao = database.pipelineDao()
            // Only name, elevation and updatedAt are written when the node already exists.
            val updated = dao.updateNodeAttributes(
                id = entity.id,
                name = entity.name,
                elevationMm = entity.elevationMm,
                updatedAt = entity.updatedAt
            )
            if (updated == 0) {
                database.pipelineDao().upsertNode(entity)
            }
        }
    }

    override suspend fun updateSegmentEndpoints(
        segmentId: String,
        startNodeId: String?,
        endNodeId: String?,
        updatedAt: Long
    ): Boolean {
        accessGate()
        // Returns true when at least one row was changed. A missing segment id gives false, and no
        // row is inserted.
        return database.withTransaction {
            database.pipelineDao().updateSegmentEndpoints(
                id = segmentId,
                startNodeId = startNodeId,
                endNodeId = endNodeId,
                updatedAt = updatedAt
            ) > 0
        }
    }

    override suspend fun insertNode(node: PipelineNode) {
        accessGate()
        // This is a single DAO call with no transaction. The whole entity is passed to upsertNode.
        database.pipelineDao().upsertNode(node.toEntity())
    }

    override suspend fun insertSegment(segment: PipelineSegment) {
        accessGate()
        database.pipelineDao().upsertSegment(segment.toEntity())
    }

    // Removes only the segment row with this id. Its endpoint nodes are not touched here.
    override suspend fun deleteSegment(id: String) {
        accessGate()
        database.pipelineDao().deleteSegmentById(id)
    }
}

/**
 * "Locally edited" = edited after its last import — `updatedAt > importedAt`. A node with a
 * `null` `importedAt` counts as edited. Equality is NOT edited.
 */
internal fun PipelineNodeEntity.isLocallyEdited(): Boolean = importedAt == null || updatedAt > importedAt!!
