/*
 * Adapts the Room segment-junction DAO to the domain repository, awaiting the access gate before
 * every DAO call and converting between entities and domain objects.
 */
package com.galvevan.core.data

import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.entity.SegmentJunction

/**
 * Room-backed [JunctionRepository]; every call first awaits [accessGate].
 */
class RoomJunctionRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : JunctionRepository {

    override suspend fun listOfArea(areaId: String): List<SegmentJunction> {
        // If the gate throws, the exception propagates and the DAO is never queried.
        accessGate()
        return database.segmentJunctionDao().listOfArea(areaId).map { it.toDomain() }
    }

    override suspend fun byId(id: String): SegmentJunction? {
        accessGate()
        // A missing row stays null through the safe call instead of being mapped.
        return database.segmentJunctionDao().byId(id)?.toDomain()
    }

    override suspend fun upsert(junction: SegmentJunction) {
        accessGate()
        database.segmentJunctionDao().upsert(junction.toEntity())
    }

    override suspend fun delete(id: String) {
        accessGate()
        database.segmentJunctionDao().deleteById(id)
    }
}
