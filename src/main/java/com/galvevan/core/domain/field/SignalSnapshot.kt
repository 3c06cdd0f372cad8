package com.galvevan.core.domain.field

/**
 * Snapshot of the fix-quality fields the readout needs. Each measured field is
 * nullable so an absent measurement renders as `—` rather than a zero.
 */
data class SignalSnapshot(
    val tier: FixTier,
    val satellites: Int? = null,
    val hdop: Double? = null,
    val baselineM: Double? = null,
    val cn0: Double? = null,
)
