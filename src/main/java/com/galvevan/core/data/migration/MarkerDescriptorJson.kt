/*
 * Holds one marker's descriptor as a kotlinx.serialization JSON record, linked to an area by
 * areaId.
 */
package com.galvevan.core.data.migration

import kotlinx.serialization.Serializable

/**
 * Only id, areaId and name must be present when decoding, and missing keys take the defaults
 * below.
 */
@Serializable
data class MarkerDescriptorJson(
    val id: String,
    val areaId: String,
    val name: String,
    val imgdbFile: String = "",
    val physicalWidthMm: Int = 0,
    val physicalHeightMm: Int = 0,
    val note: String? = null,
    val createdAt: Long = 0L,
)
