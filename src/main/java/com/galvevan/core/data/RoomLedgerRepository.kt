/*
 * Serves ledger devices from the local Room database, converting DAO rows to domain objects on
 * read and domain objects to rows on write. Each call first suspends on the injected gate, so a
 * gate that throws stops the call before the DAO is reached.
 */
package com.galvevan.core.data

import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.entity.LedgerDevice

/**
 * [LedgerRepository] backed by the local Room database.
 *
 * [accessGate] is awaited before every read and write; by default it does nothing. In
 * [upsertAll] the gate runs before the [withTransaction] block is opened. `listByCircuit` groups
 * the ledger by circuit via [com.galvevan.core.data.db.dao.LedgerDao.devicesByCircuit]; only
 * reads and the bulk upsert are exposed.
 */
class RoomLedgerRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : LedgerRepository {

    // Returns the DAO rows in the order the DAO gives them, each converted to the domain type.
    override suspend fun list(): List<LedgerDevice> {
        accessGate()
        return database.ledgerDao().listDevices().map { it.toDomain() }
    }

    override suspend fun get(id: String): LedgerDevice? {
        accessGate()
        // When no row has this id, `?.` skips the conversion and the method returns null.
        return database.ledgerDao().deviceById(id)?.toDomain()
    }

    override suspend fun listByCircuit(circuit: String): List<LedgerDevice> {
        accessGate()
        return database.ledgerDao().devicesByCircuit(circuit).map { it.toDomain() }
    }

    override suspend fun upsertAll(items: List<LedgerDevice>) {
        // Empty input returns before the gate and writes nothing.
        if (items.isEmpty()) return

        accessGate()
        // The whole batch commits or rolls back together, so a failure part-way through leaves no
        // partial writes.
        database.withTransaction {
            database.ledgerDao().upsertDevices(items.map { it.toEntity() })
        }
    }
}
