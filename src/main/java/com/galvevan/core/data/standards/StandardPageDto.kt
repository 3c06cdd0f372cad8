/*
 * One page of standards; missing paging counts become zero and missing items an empty list.
 */
package com.galvevan.core.data.standards

import kotlinx.serialization.Serializable

@Serializable
internal data class StandardPageDto(
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
    val items: List<StandardDto> = emptyList(),
)
