/*
 * Holds the decoded outcome of a modeling sync; every property has a default, so a payload missing
 * keys decodes to an ok, non-duplicate result with zero timestamp and empty collections, which
 * toSyncResult converts to SyncResult.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Modeling sync result with grouped revisions. [toSyncResult] maps the grouped
 * segment, node and junction revisions onto the flat fields of a [SyncResult].
 */
@Serializable
data class ModelingSyncResult(
    val ok: Boolean = true,
    val receivedAt: Long = 0L,
    val duplicate: Boolean = false,
    val counts: ModelingSyncCounts = ModelingSyncCounts(),
    val conflicts: List<SyncConflict> = emptyList(),
    val revisions: ModelingRevisions = ModelingRevisions(),
) {
    /**
     * Top-level fields pass through unchanged; only the three grouped revisions move into
     * separately named fields.
     */
    fun toSyncResult(): SyncResult = SyncResult(
        receivedAt = receivedAt,
        ok = ok,
        duplicate = duplicate,
        modelingCounts = counts,
        conflicts = conflicts,
        segmentRevisions = revisions.segments,
        nodeRevisions = revisions.nodes,
        junctionRevisions = revisions.junctions,
    )
}
