/*
 * Holds one anchor record decoded from JSON, where absent optional fields fall back to defaults.
 */
package com.galvevan.core.data.migration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys decode as kind "MANUAL", createdAt 0 and null elsewhere, while pose is kept as raw,
 * untyped JSON.
 */
@Serializable
data class AnchorRecordJson(
    val id: String,
    val areaId: String,
    val kind: String = "MANUAL",
    val markerName: String? = null,
    val pose: JsonElement? = null,
    val alignmentId: String? = null,
    val validRadiusM: Float? = null,
    val createdAt: Long = 0,
)
