/*
 * Serializable record of a named area, with an optional description and creation and update
 * timestamps.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
data class Area(
    val id: String,
    val name: String,
    val description: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
