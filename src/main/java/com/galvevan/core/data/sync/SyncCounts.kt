/*
 * Serializable merge counts of an inspection push, one per record kind; absent fields decode to
 * zero counts.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncCounts(
    val tasks: SyncMergeCounts = SyncMergeCounts(),
    val points: SyncMergeCounts = SyncMergeCounts(),
    val defects: SyncMergeCounts = SyncMergeCounts(),
    val attachments: SyncMergeCounts = SyncMergeCounts(),
)
