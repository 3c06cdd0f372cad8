/*
 * Serializable tally of inserted and duplicate record counts.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as zero through the defaults.
 */
@Serializable
data class SyncRecordCounts(
    val inserted: Int = 0,
    val duplicate: Int = 0,
)
