/*
 * Turns control points, each pairing a known ENU position with a measured one, into a calibration
 * record that maps the known frame onto the measured frame. The entry point first checks every
 * point and stops at the first bad one. One point gives a pure three-axis offset. Two or more
 * points first go through leave-one-out outlier pruning, governed by the config's iteration cap
 * and threshold. A closed-form 2D similarity fit then runs on the points that remain, and the
 * vertical axis gets a plain mean offset. Any CalibrationSolveException thrown during fitting is
 * caught in solve and returned as a Failure outcome.
 */
package com.galvevan.core.domain.calibration

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * [CalibrationSolver] 的默认实现：离线、确定性、纯函数。
 *
 * 算法选择：
 * - 1 控制点：[CalibrationMethod.OFFSET_SINGLE]，把整个测量系整体
 *   平移 `measuredₑ − knownₑ`（仅 ENU），无旋转无缩放。
 * - ≥2 控制点：解析刚体 + 可选各向同性缩放（两步 Procrustes），
 *   [CalibrationMethod.SIMILARITY_2P]。
 *
 * 异常：
 * - 所有浮点非有限 / 超出 10 Mm 阈值 → [FailureReason]（`InvalidInput`）。
 * - 已知控制点重合 → [FailureReason]（`CoincidentPoints`）；
 *   缩放解算非有限或非正 → [FailureReason]（`InvalidInput`）。
 * - 控制点少于 1 个 → `InvalidInput`。
 */
class DefaultCalibrationSolver(
    private val config: CalibrationSolverConfig = CalibrationSolverConfig(),
) : CalibrationSolver {

    override fun solve(
        areaId: String,
        controlPoints: List<ControlPoint>,
        createdAtMs: Long,
    ): Outcome<CalibrationRecord> {
        if (controlPoints.isEmpty()) {
            return invalid("至少需要 1 个控制点")
        }

        // 先做逐点有限性 / 范围校验，给出精确失败原因。
        for (cp in controlPoints) {
            // Points are checked in list order, so the failure reported is the first invalid
            // point's reason, and no fitting runs.
            validate(cp)?.let { return Outcome.Failure(it) }
        }

        // fitSimilarity signals degenerate geometry by throwing, and this catch is the only place
        // that exception becomes an Outcome.
        return try {
            val record = if (controlPoints.size == 1) {
                solveOffset(areaId, controlPoints.single(), createdAtMs)
            } else {
                solveSimilarity(areaId, controlPoints, createdAtMs)
            }
            Outcome.Ok(record)
        } catch (e: CalibrationSolveException) {
            Outcome.Failure(e.reason)
        }
    }

    private fun invalid(detail: String): Outcome.Failure =
        Outcome.Failure(FailureReason("InvalidInput", detail))

    // SINGLE：纯 ENU 平移
    private fun solveOffset(
        areaId: String,
        cp: ControlPoint,
        createdAtMs: Long,
    ): CalibrationRecord {
        // The offset is measured minus known, so known plus offset gives measured. For example,
        // known (10, 20, 0) and measured (12, 19, 1) give (2, −1, 1).
        val dx = cp.measured.eastM - cp.known.eastM
        val dy = cp.measured.northM - cp.known.northM
        val dz = cp.measured.upM - cp.known.upM
        return CalibrationRecord(
            areaId = areaId,
            offsetEastM = dx,
            offsetNorthM = dy,
            offsetUpM = dz,
            rotationDeg = null,
            scale = null,
            method = CalibrationMethod.OFFSET_SINGLE,
            controlPoints = listOf(cp),
            residuals = residuals(listOf(cp), dx, dy, dz, thetaRad = 0.0, scale = 1.0, rejectedCount = 0),
            rejectedControlPointNames = emptyList(),
            createdAt = createdAtMs,
        )
    }

    // 多点：逐轮剔除一个残差最大点，直到无显著离群、点不足或达到最大轮数
    private fun solveSimilarity(
        areaId: String,
        controlPoints: List<ControlPoint>,
        createdAtMs: Long,
    ): CalibrationRecord {
        val active = controlPoints.toMutableList()
        val dropped = mutableListOf<ControlPoint>()
        var iterations = 0

        // The size check keeps at least two points for the final fit. At most one point is dropped
        // per round, so drops never exceed min(maxIterations, n − 2).
        while (active.size > 2 && iterations < config.maxIterations) {
            iterations++
            val (index, maxRes) = worstLeaveOneOut(active)
            // 仅当最大 LOO 残差显著（> outlierThresholdM）才剔除
            if (index < 0 || !(maxRes > config.outlierThresholdM)) break
            // The negated comparison ends the loop whenever the worst residual is not strictly
            // above the threshold, a NaN residual included.
            dropped.add(active.removeAt(index))
        }

        // 在最终保留点上解析 Procrustes（可选各向同性缩放）
        val params = fitSimilarity(active)

        // Residuals cover only the kept points and carry the drop count. Scale is reported as null
        // when it was not estimated, even though the fit used 1.0.
        return CalibrationRecord(
            areaId = areaId,
            offsetEastM = params.tE,
            offsetNorthM = params.tN,
            offsetUpM = params.tU,
            rotationDeg = Math.toDegrees(params.thetaRad),
            scale = if (config.estimateScale) params.scale else null,
            method = CalibrationMethod.SIMILARITY_2P,
            controlPoints = controlPoints, // 含全部输入点（含已剔除的离群点）
            residuals = residuals(active, params.tE, params.tN, params.tU, params.thetaRad, params.scale, dropped.size),
            rejectedControlPointNames = dropped.map { it.name },
            createdAt = createdAtMs,
        )
    }

    /**
     * 找出残差最大的控制点（留一法）。返回 (索引, 该点 LOO 残差)；
     * 控制点不足 3 个时返回 (-1, 0)（无法留一后再解 ≥2 点模型）。
     */
    private fun worstLeaveOneOut(points: List<ControlPoint>): Pair<Int, Double> {
        // With fewer than three points, leaving one out would leave too few for a fit.
        if (points.size < 3) return -1 to 0.0
        var bestIndex = -1
        var bestResidual = 0.0
        for (i in points.indices) {
            val r = leaveOneOutResidual(points, i)
            // The strict comparison lets ties keep the earlier index. If every residual is zero,
            // the index stays −1, and the caller reads that as nothing to drop.
            if (r > bestResidual) {
                bestResidual = r
                bestIndex = i
            }
        }
        return bestIndex to bestResidual
    }

    private fun leaveOneOutResidual(points: List<ControlPoint>, index: Int): Double {
        val rest = points.filterIndexed { i, _ -> i != index }
        if (rest.size < 2) return Double.POSITIVE_INFINITY
        return try {
            val p = fitSimilarity(rest)
            val cp = points[index]
            // The point's known position is predicted by inverting the fit made without it. Only
            // the east/north error counts; the vertical error is ignored.
            val pred = CalibrationMath.inverse(
                point = cp.measured,
                offsetEastM = p.tE, offsetNorthM = p.tN, offsetUpM = p.tU,
                thetaRad = p.thetaRad, scale = p.scale,
            )
            hypot(pred.eastM - cp.known.eastM, pred.northM - cp.known.northM)
        } catch (e: CalibrationSolveException) {
            // 剔除该点后模型退化时，其残差视为无穷大
            Double.POSITIVE_INFINITY
        }
    }

    private data class SimilarityParams(
        val tE: Double,
        val tN: Double,
        val tU: Double,
        val thetaRad: Double,
        val scale: Double,
    )

    /**
     * 两步 Procrustes：旋转/缩放取自 (P,Q) 两图样中心向量的点积与叉积，
     * 再以几何质心解平移。
     */
    private fun fitSimilarity(points: List<ControlPoint>): SimilarityParams {
        if (points.size < 2) {
            throw CalibrationSolveException(
                FailureReason("InvalidInput", "相似变换至少需要 2 个控制点"),
            )
        }
        val n = points.size.toDouble()

        var pcx = 0.0
        var pcy = 0.0
        var qcx = 0.0
        var qcy = 0.0
        var tu = 0.0
        for (cp in points) {
            pcx += cp.known.eastM
            pcy += cp.known.northM
            qcx += cp.measured.eastM
            qcy += cp.measured.northM
            // Vertical offsets are summed here, and their mean becomes tU, independent of rotation
            // and scale.
            tu += cp.measured.upM - cp.known.upM
        }
        pcx /= n
        pcy /= n
        qcx /= n
        qcy /= n

        /**
         * Centring both point sets on their centroids removes translation, so rotation and scale
         * come from the centred vectors alone.
         */
        var sxx = 0.0 // Σ p' · q'
        var sxy = 0.0 // Σ p' × q'（x·qy − y·qx）
        var sNormSq = 0.0 // Σ |p'|²
        for (cp in points) {
            val pax = cp.known.eastM - pcx
            val pay = cp.known.northM - pcy
            val qbx = cp.measured.eastM - qcx
            val qby = cp.measured.northM - qcy
            sNormSq += pax * pax + pay * pay
            sxx += pax * qbx + pay * qby
            sxy += pax * qby - pay * qbx
        }

        /**
         * This sum is zero only when every known point shares the same east/north position.
         */
        if (sNormSq <= 0.0) {
            // 所有已知控制点重合 → 无法解相似变换
            throw CalibrationSolveException(
                FailureReason("CoincidentPoints", "已知控制点重合，无法解算相似变换"),
            )
        }

        /**
         * Worked example: known (0,0),(1,0) and measured (0,0),(0,2) give sxx = 0, sxy = 1 and
         * sNormSq = 0.5. That yields θ = 90°, scale = 2 and t = (0, 0), which maps known (1,0) to
         * (0,2).
         */
        val thetaRad = atan2(sxy, sxx)
        var scale = 1.0
        if (config.estimateScale) {
            // The least-squares isotropic scale is the length of the (dot, cross) vector divided
            // by the spread of the known points.
            scale = sqrt(sxx * sxx + sxy * sxy) / sNormSq
            if (!scale.isFinite() || scale <= 0.0) {
                throw CalibrationSolveException(
                    FailureReason("InvalidInput", "相似变换缩放解算失败: $scale"),
                )
            }
        }
        val cosT = cos(thetaRad)
        val sinT = sin(thetaRad)
        /**
         * The translation makes the rotated and scaled known centroid land exactly on the measured
         * centroid.
         */
        val tE = qcx - scale * (cosT * pcx - sinT * pcy)
        val tN = qcy - scale * (sinT * pcx + cosT * pcy)

        return SimilarityParams(tE = tE, tN = tN, tU = tu / n, thetaRad = thetaRad, scale = scale)
    }

    /** 校验单个控制点；非法返回失败原因，合法返回 null。 */
    private fun validate(cp: ControlPoint): FailureReason? {
        // Checks run in order, name first, then finiteness, then magnitude, and the first one that
        // fails is returned.
        if (cp.name.isBlank()) return invalidReason("控制点名称不能为空")
        if (!cp.known.isFinite()) return invalidReason("控制点 ${cp.name} 已知坐标非有限")
        if (!cp.measured.isFinite()) return invalidReason("控制点 ${cp.name} 测量坐标非有限")
        // Only east and north are bounded; up is checked for finiteness alone.
        if (abs(cp.known.eastM) > MAX_ABS_COORD_M || abs(cp.known.northM) > MAX_ABS_COORD_M) {
            return invalidReason("控制点 ${cp.name} 已知坐标超出量级上界")
        }
        if (abs(cp.measured.eastM) > MAX_ABS_COORD_M || abs(cp.measured.northM) > MAX_ABS_COORD_M) {
            return invalidReason("控制点 ${cp.name} 测量坐标超出量级上界")
        }
        return null
    }

    private fun invalidReason(detail: String): FailureReason =
        FailureReason("InvalidInput", detail)

    private companion object {
        /** 坐标量级上界（10 Mm），超出视为输入损坏。 */
        const val MAX_ABS_COORD_M = 1.0e7
    }
}
