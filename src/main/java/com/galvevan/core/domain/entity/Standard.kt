/*
 * Serializable standard entry; tags default to empty and source to null, so decoded input may omit
 * both.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
data class Standard(
    val id: String,
    val category: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val source: String? = null,
)
