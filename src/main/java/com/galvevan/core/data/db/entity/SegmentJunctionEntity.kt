/*
 * Immutable junction record whose generated equality compares every field, timestamps included.
 */
package com.galvevan.core.data.db.entity

/**
 * Branch, node, diameter and note default to null and syncBaseRevision to 0; every other field
 * must be passed in.
 */
data class SegmentJunctionEntity(
    val id: String,
    val areaId: String,
    val hostSegmentId: String,
    val chainageM: Double,
    val type: String,
    val branchSegmentId: String? = null,
    val nodeId: String? = null,
    val diameterMm: Int? = null,
    val note: String? = null,
    val source: String,
    val createdAt: Long,
    val updatedAt: Long,
    val syncBaseRevision: Int = 0
)
