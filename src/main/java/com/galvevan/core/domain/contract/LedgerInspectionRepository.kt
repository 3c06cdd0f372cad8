/*
 * Holds inspection records for collection devices, which are written in batches and read per
 * ledger id, as a limited recent list, or all at once.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.LedgerInspection

/** 采集设备巡检记录仓库契约。 */
interface LedgerInspectionRepository {
    suspend fun upsertAll(items: List<LedgerInspection>)

    suspend fun listOfDevice(ledgerId: String): List<LedgerInspection>

    suspend fun recent(limit: Int): List<LedgerInspection>

    suspend fun all(): List<LedgerInspection>
}
