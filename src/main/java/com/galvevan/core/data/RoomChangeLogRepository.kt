package com.galvevan.core.data

import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.entity.GeometryChangeRecord

class RoomChangeLogRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : ChangeLogRepository {

    // The gate runs before the insert, so a gate failure records nothing.
    override suspend fun insert(record: GeometryChangeRecord) {
        accessGate()
        database.changeLogDao().insert(record.toEntity())
    }

    override suspend fun changesOf(segmentId: String): List<GeometryChangeRecord> {
        accessGate()
        return database.changeLogDao().changesOf(segmentId).map { it.toDomain() }
    }

    // The limit is passed unchanged to the DAO; no range check happens here.
    override suspend fun recent(limit: Int): List<GeometryChangeRecord> {
        accessGate()
        return database.changeLogDao().recent(limit).map { it.toDomain() }
    }
}
