/*
 * Adapts the ledger DAO to the domain inspection repository. Each read first suspends on the
 * access gate, then maps rows to domain objects. Writes turn items into entities and store them in
 * one Room transaction.
 */
package com.galvevan.core.data

import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.toDomain
import com.galvevan.core.data.db.toEntity
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.entity.LedgerInspection

/**
 * Room-backed [LedgerInspectionRepository].
 *
 * [accessGate] is awaited before any database access.
 */
class RoomLedgerInspectionRepository(
    private val database: PipelineDatabase,
    private val accessGate: suspend () -> Unit = {},
) : LedgerInspectionRepository {

    override suspend fun listOfDevice(ledgerId: String): List<LedgerInspection> {
        // The gate is awaited before the DAO call, so a gate that suspends or throws holds back or
        // stops the read.
        accessGate()
        return database.ledgerDao().inspectionsOfDevice(ledgerId).map { it.toDomain() }
    }

    override suspend fun recent(limit: Int): List<LedgerInspection> {
        accessGate()
        return database.ledgerDao().recentInspections(limit).map { it.toDomain() }
    }

    override suspend fun all(): List<LedgerInspection> {
        accessGate()
        return database.ledgerDao().allInspections().map { it.toDomain() }
    }

    override suspend fun upsertAll(items: List<LedgerInspection>) {
        // An empty list returns before the gate is awaited, so no wait or transaction happens.
        if (items.isEmpty()) return
        accessGate()
        // withTransaction makes the whole batch commit or roll back together.
        database.withTransaction {
            database.ledgerDao().upsertInspections(items.map { it.toEntity() })
        }
    }
}
