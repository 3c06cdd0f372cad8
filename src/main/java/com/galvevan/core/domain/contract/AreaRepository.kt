/*
 * Looks up, lists and upserts areas, by id or by name; both single lookups return null when
 * nothing matches.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.domain.entity.Area

/** Area 仓库契约。 */
interface AreaRepository {
    suspend fun get(id: String): Area?

    suspend fun findByName(name: String): Area?

    suspend fun list(): List<Area>

    suspend fun upsert(area: Area)
}
