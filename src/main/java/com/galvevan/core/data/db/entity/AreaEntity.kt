/*
 * Immutable data for one area: id, name, optional parent id and description, and timestamps.
 */
package com.galvevan.core.data.db.entity

data class AreaEntity(
    val id: String,
    val name: String,
    val parentAreaId: String? = null,
    val description: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
