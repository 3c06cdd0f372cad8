package com.galvevan.core.domain.preview

/**
 * A floating depth label, positioned at the item's screen-projected 2D point.
 */
data class DepthBubble(
    val itemId: String,
    val text: String,
    val screenX: Double,
    val screenY: Double,
)
