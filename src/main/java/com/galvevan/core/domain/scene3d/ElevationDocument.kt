package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/** Document holding elevation data */
@Serializable
data class ElevationDocument(
    val generatedAt: String? = null,
    val source: String? = null,
    val attribution: String? = null,
    val bbox: ElevationBbox? = null,
    /** Node ID → elevation */
    val nodes: Map<String, Double?> = emptyMap(),
    /** Segment ID → elevations */
    val segments: Map<String, List<Double?>> = emptyMap(),
    val terrain: TerrainDocument? = null,
)
