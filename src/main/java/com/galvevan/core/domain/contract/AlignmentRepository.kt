/*
 * Persists alignment records per area, and returns either the newest record or the full list for
 * one area.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.AlignmentRecord

/** 对齐记录仓库契约。 */
interface AlignmentRepository {
    suspend fun latestFor(areaId: String): AlignmentRecord?

    suspend fun listFor(areaId: String): List<AlignmentRecord>

    suspend fun save(record: AlignmentRecord)
}
