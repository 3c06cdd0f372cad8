/*
 * Reads and writes Standard records through the database's standard DAO, converting entities to
 * domain objects on the way out and back on the way in. Each operation awaits accessGate before
 * touching the DAO; by default it does nothing.
 */
package com.galvevan.core.data

import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.entity.StandardEntity
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.StandardRepository
import com.galvevan.core.domain.entity.Standard

/** Consultas y upserts mediante DAO. */
internal class RoomStandardRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : StandardRepository {
    override suspend fun list(): List<Standard> {
        accessGate()
        return database.standardDao().list().map(StandardEntity::toDomain)
    }

    override suspend fun get(id: String): Standard? {
        accessGate()
        return database.standardDao().get(id)?.toDomain()
    }

    override suspend fun search(query: String): List<Standard> {
        accessGate()
        val sanitized = query.trim()
        // A blank or whitespace-only query returns the full list instead of searching, and list()
        // awaits accessGate a second time.
        if (sanitized.isEmpty()) return list()
        return database.standardDao().search(sanitized).map(StandardEntity::toDomain)
    }

    override suspend fun upsertAll(items: List<Standard>) {
        // An empty batch returns before accessGate and opens no transaction.
        if (items.isEmpty()) return
        accessGate()
        database.withTransaction {
            database.standardDao().upsertAll(items.map(Standard::toEntity))
        }
    }
}
