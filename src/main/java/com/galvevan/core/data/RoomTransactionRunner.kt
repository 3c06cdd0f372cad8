/*
 * Runs a suspending block inside one Room transaction and returns its result; if the block throws,
 * Room rolls back and the exception propagates.
 */
package com.galvevan.core.data

import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.contract.TransactionRunner

/** Garantiza Atomicidad delegando en Room. */
internal class RoomTransactionRunner(
    private val database: PipelineDatabase,
) : TransactionRunner {
    override suspend fun <T> run(block: suspend () -> T): T {
        return database.withTransaction {
            block()
        }
    }
}
