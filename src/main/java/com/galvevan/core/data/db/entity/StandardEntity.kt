/*
 * Immutable standard record whose tags are kept as one string, not a list.
 */
package com.galvevan.core.data.db.entity

/**
 * Omitted tags default to the text "[]", and source defaults to null.
 */
data class StandardEntity(
    val id: String,
    val category: String,
    val title: String,
    val content: String,
    val tags: String = "[]",
    val source: String? = null,
)
