/*
 * Holds one alignment record as a JSON shape for kotlinx.serialization; omitted fields decode to
 * defaults such as method "MANUAL", scale 1.0 and zero translation.
 */
package com.galvevan.core.data.migration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id and areaId lack defaults, so input without them fails to decode; supportMarkers stays
 * raw JSON of any structure.
 */
@Serializable
data class AlignmentRecordJson(
    val id: String,
    val areaId: String,
    val markerName: String? = null,
    val method: String = "MANUAL",
    val scale: Double = 1.0,
    val rotationDeg: Double = 0.0,
    val translationXMm: Long = 0L,
    val translationYMm: Long = 0L,
    val residualErrorMm: Int? = null,
    val supportMarkers: JsonElement? = null,
    val createdAt: Long = 0L,
)
