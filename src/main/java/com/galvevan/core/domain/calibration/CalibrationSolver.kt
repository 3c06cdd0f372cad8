/*
 * Declares the solver contract and a shared residual routine. The routine scores a transform by
 * mapping each measured point back with CalibrationMath.inverse and comparing it with its known
 * position.
 */
package com.galvevan.core.domain.calibration

import com.galvevan.core.common.Outcome
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * 校准纯求解接口。
 */
interface CalibrationSolver {
    fun solve(areaId: String, controlPoints: List<ControlPoint>, createdAtMs: Long): Outcome<CalibrationRecord>
}

/** 按给定变换参数逐点逆映射测量点，统计水平/垂直残差（RMS 与最大值）。 */
fun residuals(
    points: List<ControlPoint>,
    offsetEastM: Double, offsetNorthM: Double, offsetUpM: Double,
    thetaRad: Double, scale: Double,
    rejectedCount: Int,
): Residuals {
    require(points.isNotEmpty()) { "残差统计至少需要 1 个控制点" }
    var sqHor = 0.0
    var maxHor = 0.0
    var sqUp = 0.0
    var maxUp = 0.0
    for (p in points) {
        val inv = CalibrationMath.inverse(p.measured, offsetEastM, offsetNorthM, offsetUpM, thetaRad, scale)
        val eHor = hypot(inv.eastM - p.known.eastM, inv.northM - p.known.northM)
        val eUp = abs(inv.upM - p.known.upM)
        sqHor += eHor * eHor; if (eHor > maxHor) maxHor = eHor
        sqUp += eUp * eUp; if (eUp > maxUp) maxUp = eUp
    }
    // Example: horizontal errors of 3 and 4 give an RMS of √((9 + 16) / 2) ≈ 3.54 and a max of 4;
    // rejectedCount is only passed through.
    val n = points.size.toDouble()
    return Residuals(sqrt(sqHor / n), maxHor, sqrt(sqUp / n), maxUp, usedCount = points.size, rejectedCount = rejectedCount)
}
