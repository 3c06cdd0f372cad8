package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/**
 * Optional metadata attached to a scene element. Every field may be absent;
 * nullable fields default to null and [elevationEstimated] to false.
 */
@Serializable
data class SceneMeta(
    val segmentName: String? = null,
    val depthM: Double? = null,
    val diameterMm: Int? = null,
    val medium: String? = null,
    val circuit: String? = null,
    val area: String? = null,
    val nodeName: String? = null,
    val lineKey: String? = null,
    val groundElevationM: Double? = null,
    val elevationEstimated: Boolean = false,
)
