/*
 * Derives length and depth range of a line's depth spans, taking length from the last span's end.
 */
package com.galvevan.core.domain.preview

/**
 * Depth profile along one line.
 *
 * - [spans] — depth spans along the line.
 * - [lineLabel] — the line's label.
 * - [totalM] — end chainage of the last span.
 */
data class DepthProfile(
    val spans: List<DepthSpan>,
    val lineLabel: String,
) {
    val totalM: Double get() = spans.lastOrNull()?.endM ?: 0.0
    /**
     * Empty spans make all three values 0.0.
     */
    val minDepthM: Double get() = spans.minOfOrNull { it.depthM } ?: 0.0
    val maxDepthM: Double get() = spans.maxOfOrNull { it.depthM } ?: 0.0
    val isEmpty: Boolean get() = spans.isEmpty()
}
