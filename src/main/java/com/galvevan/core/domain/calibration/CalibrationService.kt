/*
 * Keeps the latest successful calibration in memory and wraps the solver. calibrateFrom validates
 * the observations, pairs each with its known coordinate into ControlPoint values, and hands them
 * to the solver; only a successful result replaces current. evaluate recomputes residuals for any
 * record against the given control points without touching current.
 */
package com.galvevan.core.domain.calibration

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome

/**
 * 校准聚合服务：委托求解器求解，并在内存中持有当前校准记录。
 */
class CalibrationService(
    private val solver: CalibrationSolver = DefaultCalibrationSolver(),
) {
    var current: CalibrationRecord? = null
        private set

    /**
     * 由采集到的控制点观测 + 已知映射表，拼 ControlPoint 后委托求解器。
     * 观测为空 -> Failure(InvalidInput)；名称重复 -> Failure(DuplicateName)；
     * 控制点名在 knowns 找不到 -> Failure(MissingKnown)，不构造记录。
     */
    fun calibrateFrom(
        areaId: String,
        controlPoints: List<ControlPointObservation>,
        knowns: Map<String, PlanePoint>,
        createdAtMs: Long,
    ): Outcome<CalibrationRecord> {
        if (controlPoints.isEmpty()) {
            return Outcome.Failure(
                FailureReason(code = CalibrationFailureCodes.INVALID_INPUT, detail = "至少需要 1 个控制点观测"),
            )
        }
        val names = controlPoints.map { it.name }
        // Duplicates are found by set size: names A, B, A give a set of 2 against 3 observations.
        // This check runs before the lookup, so a list with both faults reports DuplicateName.
        if (names.toSet().size != controlPoints.size) {
            return Outcome.Failure(
                FailureReason(code = CalibrationFailureCodes.DUPLICATE_NAME, detail = "控制点名称重复"),
            )
        }
        val paired = mutableListOf<ControlPoint>()
        for (obs in controlPoints) {
            // The first name missing from knowns aborts the loop, so no partial list reaches the
            // solver.
            val known = knowns[obs.name]
                ?: return Outcome.Failure(
                    FailureReason(code = CalibrationFailureCodes.MISSING_KNOWN, detail = "缺少控制点 ${obs.name} 的已知坐标"),
                )
            paired += ControlPoint(name = obs.name, known = known, measured = obs.measured)
        }
        val outcome = solver.solve(areaId, paired, createdAtMs)
        // A failed solve leaves the previous current record in place.
        if (outcome is Outcome.Ok) {
            current = outcome.value
            return Outcome.Ok(outcome.value)
        }
        return outcome
    }

    /** 复核：逐点逆映射残差统计。控制点为空或含非有限坐标时抛 IllegalArgumentException。 */
    fun evaluate(record: CalibrationRecord, controlPoints: List<ControlPoint>): Residuals {
        require(controlPoints.isNotEmpty()) { "复核至少需要 1 个控制点" }
        controlPoints.forEach {
            require(it.known.isFinite() && it.measured.isFinite()) { "控制点 ${it.name} 坐标非有限" }
        }
        val thetaRad = doubleArrayOf(record.effectiveRotationDeg).let { Math.toRadians(it[0]) }
        // Every given point is included in the statistics, and rejectedCount is passed as 0.
        return residuals(
            points = controlPoints,
            offsetEastM = record.offsetEastM,
            offsetNorthM = record.offsetNorthM,
            offsetUpM = record.offsetUpM,
            thetaRad = thetaRad,
            scale = record.effectiveScale,
            rejectedCount = 0,
        )
    }

    /** 清空当前记录。 */
    fun reset() { current = null }
}
