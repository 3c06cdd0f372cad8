package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec3

/** A text label anchored to an item. */
data class OverlayLabel(
    val itemId: String,
    val text: String,
    val anchor: Vec3,
)
