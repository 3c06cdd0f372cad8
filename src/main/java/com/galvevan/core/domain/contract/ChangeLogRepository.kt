/*
 * Appends geometry change records and reads them back, either per segment or as a recent batch.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.GeometryChangeRecord

/** 几何变更记录仓库契约。 */
interface ChangeLogRepository {
    suspend fun insert(record: GeometryChangeRecord)

    suspend fun changesOf(segmentId: String): List<GeometryChangeRecord>

    /**
     * limit caps how many records come back.
     */
    suspend fun recent(limit: Int): List<GeometryChangeRecord>
}
