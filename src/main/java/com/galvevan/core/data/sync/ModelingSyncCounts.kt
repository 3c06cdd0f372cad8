/*
 * Serializable merge counts for segments, nodes and junctions, plus record counts; absent fields
 * decode to default-constructed values.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ModelingSyncCounts(
    val segments: SyncMergeCounts = SyncMergeCounts(),
    val nodes: SyncMergeCounts = SyncMergeCounts(),
    val junctions: SyncMergeCounts = SyncMergeCounts(),
    val records: SyncRecordCounts = SyncRecordCounts(),
)
