/*
 * Holds one serialized standard; a missing tags field becomes an empty list, a missing source
 * null.
 */
package com.galvevan.core.data.standards

import kotlinx.serialization.Serializable

@Serializable
internal data class StandardDto(
    val id: String,
    val category: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val source: String? = null,
)
