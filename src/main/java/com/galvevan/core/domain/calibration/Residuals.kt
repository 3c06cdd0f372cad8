/*
 * Holds the quality stats, in metres, for one calibration fit. Construction checks every value, so
 * each instance has finite, non-negative RMS and max figures and non-negative point counts. ZERO
 * gives an empty report as a starting point.
 */
package com.galvevan.core.domain.calibration

import kotlinx.serialization.Serializable

/**
 * 校准质量报告（一次拟合一个对象）。
 *
 * 取值单位：米（m）。
 *
 * @property horizontalRmsM 残差水平 RMS（m）
 * @property horizontalMaxM 残差水平 MAX（m）
 * @property verticalRmsM   残差垂向 RMS（m）
 * @property verticalMaxM   残差垂向 MAX（m）
 * @property usedCount      实际参与拟合的点数
 * @property rejectedCount  被剔除的点数
 */
@Serializable
data class Residuals(
    val horizontalRmsM: Double,
    val horizontalMaxM: Double,
    val verticalRmsM: Double,
    val verticalMaxM: Double,
    val usedCount: Int,
    val rejectedCount: Int
) {
    init {
        // Negative values and ±Infinity throw IllegalArgumentException, and so does NaN. For
        // example, horizontalRmsM = -0.1 fails with a message naming the field. -0.0 passes
        // because -0.0 >= 0.0 is true.
        require(horizontalRmsM >= 0.0 && !horizontalRmsM.isNaN() && !horizontalRmsM.isInfinite()) { "horizontalRmsM 非法: $horizontalRmsM" }
        require(horizontalMaxM >= 0.0 && !horizontalMaxM.isNaN() && !horizontalMaxM.isInfinite()) { "horizontalMaxM 非法: $horizontalMaxM" }
        require(verticalRmsM >= 0.0 && !verticalRmsM.isNaN() && !verticalRmsM.isInfinite()) { "verticalRmsM 非法: $verticalRmsM" }
        require(verticalMaxM >= 0.0 && !verticalMaxM.isNaN() && !verticalMaxM.isInfinite()) { "verticalMaxM 非法: $verticalMaxM" }
        // Zero counts are accepted, so a report with no used points is legal.
        require(usedCount >= 0) { "usedCount 非法: $usedCount" }
        require(rejectedCount >= 0) { "rejectedCount 非法: $rejectedCount" }
    }

    /**
     * ZERO passes the init checks only because every bound there is inclusive.
     */
    companion object {
        /** 全零残差 */
        val ZERO = Residuals(
            horizontalRmsM = 0.0, horizontalMaxM = 0.0,
            verticalRmsM = 0.0, verticalMaxM = 0.0,
            usedCount = 0, rejectedCount = 0
        )
    }
}
