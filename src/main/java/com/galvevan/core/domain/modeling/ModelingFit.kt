/*
 * Provides pure functions for reducing captured plan points. fitPolyline thins a raw polyline by
 * running it through TrajectorySimplifier with a millimetre tolerance. shouldInsertControlPoint
 * decides whether a new sample becomes a control point, testing planar spacing first and then the
 * turn angle computed by turnAngleDeg.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.geo.PlanPoint
import com.galvevan.core.domain.trajectory.TrajectoryPoint
import com.galvevan.core.domain.trajectory.TrajectorySimplifier
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * 建模 FIT 纯函数 —— 无 Android 依赖。
 * `fitPolyline` 复用 [TrajectorySimplifier]（Douglas–Peucker）；`shouldInsertControlPoint` 判断是否采集新控制点。
 */
object ModelingFit {

    /** 默认筛点容差 15 cm。 */
    const val DEFAULT_FIT_TOLERANCE_M = 0.15

    /**
     * 对原始点做 Douglas–Peucker 筛点（毫米整数坐标）。点数 ≤2 原样返回。
     */
    fun fitPolyline(rawPoints: List<PlanPoint>, toleranceM: Double = DEFAULT_FIT_TOLERANCE_M): List<PlanPoint> {
        if (rawPoints.size <= 2) return rawPoints.toList()
        // 包成领域 TrajectoryPoint 喂给既有简化器（容差换算 m→mm）；质量统一标为 FIXED。
        val traj = rawPoints.mapIndexed { i, p ->
            TrajectoryPoint(
                i.toLong(),
                p.xMm.toDouble(),
                p.yMm.toDouble(),
                p.altMm.toDouble(),
                null,
                null,
                null,
                PositionQuality.FIXED,
                null,
            )
        }
        // The default 0.15 m becomes 150.0 mm, matching the millimetre coordinates passed in. The
        // simplified points are read back from eastM, northM and upM and rounded to whole
        // millimetres.
        val toleranceMm = toleranceM * ModelingGeometry.MM_PER_M
        return TrajectorySimplifier.simplify(traj, toleranceMm)
            .map { PlanPoint(it.eastM.roundToLong(), it.northM.roundToLong(), it.upM.roundToLong()) }
    }

    /**
     * 控制点筛选：满足「间距」或「转弯角」之一即应插入。
     * - 主条件：上一控制点 [prevMm] 与新点 [newMm] 的距离 ≥ [config.minSpacingM]；
     * - 次条件(只针对转角)：已知前前点 [previousMm] 时，previous→prev 与 prev→new 的方向偏转 > [config.turnAngleDeg]。
     */
    fun shouldInsertControlPoint(
        prevMm: PlanPoint,
        newMm: PlanPoint,
        config: ControlPointConfig = ControlPointConfig(),
        previousMm: PlanPoint? = null,
    ): Boolean {
        val distM = ModelingGeometry.distanceMm(prevMm, newMm) / ModelingGeometry.MM_PER_M
        // Spacing alone is enough. The angle test only runs for points closer than minSpacingM,
        // and only when previousMm is known.
        if (distM >= config.minSpacingM) return true
        if (previousMm != null && turnAngleDeg(previousMm, prevMm, newMm) > config.turnAngleDeg) return true
        return false
    }

    /** b 处折线 a→b→c 的方向偏转角（度）。 */
    fun turnAngleDeg(a: PlanPoint, b: PlanPoint, c: PlanPoint): Double {
        val abx = (b.xMm - a.xMm).toDouble()
        val aby = (b.yMm - a.yMm).toDouble()
        val bcx = (c.xMm - b.xMm).toDouble()
        val bcy = (c.yMm - b.yMm).toDouble()
        val lenAb = hypot(abx, aby)
        val lenBc = hypot(bcx, bcy)
        // A zero-length leg has no direction, so repeated points count as no turn.
        if (lenAb <= 0.0 || lenBc <= 0.0) return 0.0
        // Clamping stops rounding error from pushing the cosine past ±1, which would make acos
        // return NaN. The result is unsigned in 0..180; for example, (0,-1000)→(0,0)→(100,100)
        // gives a cosine of 0.7071 and 45°.
        val cosV = ((abx * bcx + aby * bcy) / (lenAb * lenBc)).coerceIn(-1.0, 1.0)
        return acos(cosV) * 180.0 / PI
    }
}
