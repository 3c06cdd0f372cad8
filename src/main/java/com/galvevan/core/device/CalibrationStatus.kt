/*
 * Records whether calibration is on, its pass-through count and optional area; INACTIVE is the
 * shared off state with zero count and no area.
 */
package com.galvevan.core.device

/**
 * Read-only snapshot of calibration mode. [passthroughCount] is the number of poses passed
 * through during this activation.
 */
data class CalibrationStatus(
    val active: Boolean,
    val passthroughCount: Long,
    val areaId: String?,
) {
    companion object {
        val INACTIVE = CalibrationStatus(active = false, passthroughCount = 0, areaId = null)
    }
}
