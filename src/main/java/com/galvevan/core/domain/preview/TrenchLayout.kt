/*
 * Result of parallel-group detection: lateral offsets keyed by segment id, plus the id groups they
 * came from.
 */
package com.galvevan.core.domain.preview

/** Lateral (top-view) offsets + parallel groups for trench segments. */
data class TrenchLayout(
    val offsetsById: Map<String, Double>,
    val groups: List<List<String>>,
) {
    val isNotEmpty: Boolean get() = offsetsById.isNotEmpty()
}
