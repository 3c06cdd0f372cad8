/*
 * Holds one self-check run's items and derives an overall status and per-status tallies from them.
 */
package com.galvevan.app.ui

/** Snapshot of self-check results. */
data class SelfCheckReport(
    val appVersion: String,
    val generatedAtMs: Long,
    val items: List<CheckItem>,
) {
    /** Worst status across all items: FAIL > WARN > UNKNOWN > PASS. */
    val overall: CheckStatus
        get() = when {
            // Checks run from worst to best, so one FAIL outweighs any number of WARNs, and an
            // empty list yields PASS.
            items.any { it.status == CheckStatus.FAIL } -> CheckStatus.FAIL
            items.any { it.status == CheckStatus.WARN } -> CheckStatus.WARN
            items.any { it.status == CheckStatus.UNKNOWN } -> CheckStatus.UNKNOWN
            else -> CheckStatus.PASS
        }

    /**
     * Scans the items again on each call; nothing is cached.
     */
    fun count(status: CheckStatus): Int = items.count { it.status == status }
}
