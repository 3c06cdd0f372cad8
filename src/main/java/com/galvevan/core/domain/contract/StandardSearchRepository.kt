/*
 * Queries a search backend for standards, filterable by category and tag and paged by limit and
 * offset.
 */
package com.galvevan.core.domain.contract

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.StandardPage

/**
 * 检索后端仓库契约(区别于本地规范仓库 [StandardRepository])。
 *
 * 错误码见 [StandardSearchCodes]。
 */
interface StandardSearchRepository {
    /**
     * With every default, this asks for the first 50 results with an empty query and no filters;
     * the next page would use offset 50.
     */
    suspend fun search(
        query: String = "",
        category: String? = null,
        tag: String? = null,
        limit: Int = 50,
        offset: Int = 0,
    ): Outcome<StandardPage>

    suspend fun categories(): Outcome<List<String>>

    suspend fun tags(): Outcome<List<String>>
}
