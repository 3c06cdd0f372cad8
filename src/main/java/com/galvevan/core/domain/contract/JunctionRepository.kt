/*
 * Stores connections between pipeline segments, with upsert, delete and lookup by id or by area.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.SegmentJunction

/** 线段连接关系仓库契约。 */
interface JunctionRepository {
    suspend fun upsert(junction: SegmentJunction)

    /**
     * Null when no junction has this id.
     */
    suspend fun byId(id: String): SegmentJunction?

    suspend fun listOfArea(areaId: String): List<SegmentJunction>

    suspend fun delete(id: String)
}
