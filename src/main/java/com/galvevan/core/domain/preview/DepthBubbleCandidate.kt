package com.galvevan.core.domain.preview

/**
 * Candidate for a depth bubble: the item's depth and distance together with its
 * screen position and whether it is visible.
 */
data class DepthBubbleCandidate(
    val itemId: String,
    val depthM: Double,
    val distanceM: Double,
    val screenX: Double,
    val screenY: Double,
    val visible: Boolean = true,
)
