/*
 * Holds one serializable scene element: shape kind, point path, radius in metres, ARGB colour, and
 * optional closure and metadata.
 */
package com.galvevan.core.domain.scene3d

import kotlinx.serialization.Serializable

/**
 * Closure and meta have defaults, so decoded input may omit them.
 */
@Serializable
data class SceneItem(
    val id: String,
    val kind: SceneKind,
    val points: List<SceneSpan3>,
    /** Rayon (m). */
    val radiusM: Double,
    val colorArgb: Int,
    /** Si true, dernier point connecté au premier. */
    val closure: Boolean = false,
    val meta: SceneMeta? = null,
)
