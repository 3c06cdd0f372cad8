package com.galvevan.core.ar.api

/**
 * Screen-space result of projecting an [OverlayLabel]: [screenX]/[screenY]
 * position, whether it is [visible], and its distance [distanceM].
 */
data class ProjectedLabel(
    val itemId: String,
    val text: String,
    val screenX: Float,
    val screenY: Float,
    val visible: Boolean,
    val distanceM: Float,
)
