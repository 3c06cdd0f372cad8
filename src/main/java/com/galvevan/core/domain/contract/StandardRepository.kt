/*
 * Local store of standards, with batch upsert, lookup by id, full listing and a text search.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.Standard

/** 本地规范仓库契约。 */
interface StandardRepository {
    suspend fun upsertAll(items: List<Standard>)

    suspend fun get(id: String): Standard?

    suspend fun list(): List<Standard>

    suspend fun search(query: String): List<Standard>
}
