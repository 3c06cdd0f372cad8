/*
 * Serializable tallies of merge outcomes, with every count defaulting to zero.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncMergeCounts(
    val inserted: Int = 0,
    val updated: Int = 0,
    val unchanged: Int = 0,
    val conflicted: Int = 0
) {
    /**
     * Adds only inserted and updated, so 3 and 2 give 5.
     */
    val accepted: Int get() = inserted + updated
}
