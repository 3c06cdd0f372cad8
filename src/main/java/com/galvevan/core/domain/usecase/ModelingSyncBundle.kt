/*
 * Carries a v1 sync document, a JSON string and metadata lists; nodes and junctions default to
 * empty, and each count is derived from its list on every read.
 */
package com.galvevan.core.domain.usecase

import com.galvevan.core.domain.exchange.ModelingSyncV1

/** Sync bundle (full v1 doc + its JSON + per-segment, change, node and junction metadata). */
data class ModelingSyncBundle(
    val document: ModelingSyncV1,
    val json: String,
    val segments: List<PushedSegmentMeta>,
    val changes: List<PushedChangeMeta>,
    val nodes: List<PushedNodeMeta> = emptyList(),
    val junctions: List<PushedJunctionMeta> = emptyList(),
) {
    val segmentCount: Int get() = segments.size
    val changeCount: Int get() = changes.size
    val nodeCount: Int get() = nodes.size
    val junctionCount: Int get() = junctions.size
    /**
     * Builds a new list on each access, keeping the order of changes and any duplicate ids.
     */
    val changeIds: List<String> get() = changes.map { it.id }
}
