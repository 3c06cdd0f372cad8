package com.galvevan.core.domain.drift

/** Sample, gap, rejection and hold counters reported with each [DriftEstimate]. */
data class DriftDiagnostics(
    val samples: Long,
    val gaps: Long,
    val rejected: Long,
    val heldFrames: Long,
)
