/*
 * Carries one sync's outcome as a kotlinx-serializable value, and the defaults let a payload that
 * lacks a key still decode.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncResult(
    val receivedAt: Long = 0,
    val counts: SyncCounts = SyncCounts(),
    val ok: Boolean? = null,
    val duplicate: Boolean? = null,
    val modelingCounts: ModelingSyncCounts? = null,
    val conflicts: List<SyncConflict> = emptyList(),
    val segmentRevisions: Map<String, Int> = emptyMap(),
    val nodeRevisions: Map<String, Int> = emptyMap(),
    val junctionRevisions: Map<String, Int> = emptyMap(),
) {
    /**
     * Each getter filters the conflicts again on every access; repeated names collapse into one
     * set entry, and conflicts whose entity is not segment, node or junction appear in none of the
     * sets.
     */
    val conflictedSegmentNames: Set<String> get() =
        conflicts.filter { it.entity == "segment" }.map { it.name }.toSet()
    val conflictedNodeNames: Set<String> get() =
        conflicts.filter { it.entity == "node" }.map { it.name }.toSet()
    val conflictedJunctionHosts: Set<String> get() =
        conflicts.filter { it.entity == "junction" }.map { it.name }.toSet()
}
