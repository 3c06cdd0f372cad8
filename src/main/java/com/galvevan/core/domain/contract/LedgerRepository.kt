/*
 * Device ledger store: devices are written in batches and read by id, by circuit or all together.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.LedgerDevice

/** 采集设备台账仓库契约。 */
interface LedgerRepository {
    suspend fun upsertAll(items: List<LedgerDevice>)

    suspend fun get(id: String): LedgerDevice?

    suspend fun listByCircuit(circuit: String): List<LedgerDevice>

    suspend fun list(): List<LedgerDevice>
}
