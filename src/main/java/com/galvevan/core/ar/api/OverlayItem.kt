package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec3

/**
 * A single thing to draw, described by its [kind] and [points].
 */
data class OverlayItem(
    val id: String,
    val kind: OverlayKind,
    val points: List<Vec3>,
    val radiusM: Float = 0.05f,
    val colorArgb: Int = 0xCC2196F3.toInt(),
    val closure: Boolean = true,
)
