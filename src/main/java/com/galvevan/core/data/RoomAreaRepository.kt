package com.galvevan.core.data

import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.entity.Area

class RoomAreaRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : AreaRepository {

    override suspend fun list(): List<Area> {
        accessGate()
        return database.areaDao().all().map { it.toDomain() }
    }

    override suspend fun get(id: String): Area? {
        accessGate()
        // A missing id yields null, and the safe call skips conversion.
        return database.areaDao().byId(id)?.toDomain()
    }

    override suspend fun findByName(name: String): Area? {
        accessGate()
        return database.areaDao().byName(name)?.toDomain()
    }

    override suspend fun upsert(area: Area) {
        accessGate()
        database.areaDao().upsert(area.toEntity())
    }
}
