/*
 * Tunable solver options; construction throws IllegalArgumentException for a non-positive or
 * non-finite outlier threshold, or for a non-positive iteration count.
 */
package com.galvevan.core.domain.calibration

/** 求解可调参数。 */
data class CalibrationSolverConfig(
    val estimateScale: Boolean = true,
    val outlierThresholdM: Double = 0.5,
    val maxIterations: Int = 16,
) {
    init {
        require(outlierThresholdM.isFinite() && outlierThresholdM > 0) { "outlierThresholdM 非正或非有限: $outlierThresholdM" }
        require(maxIterations > 0) { "maxIterations 非正: $maxIterations" }
    }
}
