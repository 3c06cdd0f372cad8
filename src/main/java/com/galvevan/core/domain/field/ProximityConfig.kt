/*
 * Distance threshold in metres and repeat-announcement cooldown for ProximityDetector.
 */
package com.galvevan.core.domain.field

data class ProximityConfig(
    val thresholdM: Double = 15.0,
    val debounceMs: Long = 10_000L,
)
