/*
 * Checks an edited polyline draft against its original and returns every rule violation as a list
 * of ValidationIssue, each with a stable code, a severity and a message. validate runs the rules
 * in a fixed order on PlanPoint millimetre coordinates, converting the metre thresholds from
 * config inline, and only the point-count rule stops early. Self-intersection uses integer
 * orientation tests on x and y. hasError lets callers block on ERROR, while DepthOutOfRange only
 * warns.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import java.util.Locale
import kotlin.math.abs

/**
 * 草稿合法性校验（纯 Kotlin 静态对象）。
 *
 * 依次检查：
 * 1. 点数下限：草稿折线点数 ≥ 2（不足时直接返回，不做其余检查）
 * 2. 段长变化：|草稿长 - 原段长| / 原段长 不得 > [ModelingValidationConfig.maxLengthChangeRatio]
 * 3. 相邻点重合：相邻两点的 [ModelingGeometry.distanceMm] 必须 ≥ [ModelingValidationConfig.minSegmentLengthM]
 * 4. 自相交：折线只检查不相邻段对，相邻段因共享端点相交是合法的
 * 5. 深度安全值：终点埋深 depthMm 落在 [ModelingValidationConfig.depthDomainM]
 * 6. 挂接点沿线位置越界：`chainage` 必须 ≥ 0 且 ≤ 草稿长度（加微小容差）
 */
object ModelingValidator {

    /** 编号稳定的字符串常量。 */
    const val CODE_TOO_FEW_POINTS = "TooFewPoints"

    const val CODE_LENGTH_CHANGE = "LengthChangeExceeded"

    const val CODE_DEGENERATE = "DegenerateSegment"

    const val CODE_SELF_INTERSECTION = "SelfIntersection"

    const val CODE_DEPTH_OUT_OF_RANGE = "DepthOutOfRange"

    const val CODE_JUNCTION_CHAINAGE = "JunctionChainageOutOfRange"

    /**
     * 浮点比较容差（毫米单位下）。原段长不大于此值时不做段长变化检查。
     */
    private const val EPS_MM = 1e-9

    /**
     * 总入口。[original] 是基线，[draft] 是当前草稿；[depthMm] 为终点埋深（毫米）；
     * [junctions] 是当前草稿的挂接点，chainage 单位米，仅判"是否落在草稿折线长度内"。
     */
    fun validate(
        original: List<PlanPoint>,
        draft: List<PlanPoint>,
        config: ModelingValidationConfig = ModelingValidationConfig(),
        depthMm: Long? = null,
        junctions: List<SegmentJunction> = emptyList(),
    ): List<ValidationIssue> = buildList {
        // Empty and one-point drafts yield only this ERROR, so every check below can assume at
        // least one segment.
        if (draft.size < 2) {
            add(
                ValidationIssue(
                    code = CODE_TOO_FEW_POINTS,
                    severity = ValidationSeverity.ERROR,
                    message = "草稿点数 ${draft.size} 少于下限 2",
                    atIndex = null,
                ),
            )
            return@buildList // 点数都不够，剩下的规则都没意义
        }
        // 1. 段长变化
        val originalLengthMm = ModelingGeometry.lengthMm(original)
        val draftLengthMm = ModelingGeometry.lengthMm(draft)
        // When the original length is not above EPS_MM, the ratio check is skipped, which also
        // avoids dividing by zero.
        if (originalLengthMm > EPS_MM) {
            // |草稿长 - 原段长| / 原段长 > maxLengthChangeRatio → 超限
            val deltaRatio = abs(draftLengthMm - originalLengthMm).toDouble() / originalLengthMm
            // The comparison is strictly greater: an original of 100000 mm and a draft of 115000
            // mm give 0.15, which passes at the default, while 115001 mm fails.
            if (deltaRatio > config.maxLengthChangeRatio) {
                add(
                    ValidationIssue(
                        code = CODE_LENGTH_CHANGE,
                        severity = ValidationSeverity.ERROR,
                        message = "段长变化 ${percent(deltaRatio)} 超过上限 ±${percent(config.maxLengthChangeRatio)}" +
                            "（原 ${fmtM(originalLengthMm.toDouble())} → 新 ${fmtM(draftLengthMm.toDouble())}）",
                        atIndex = null,
                    ),
                )
            }
        }
        // 2. 相邻点重合
        val minDistMeters = config.minSegmentLengthM * 1_000.0
        // minDistMeters holds the threshold in millimetres (0.05 m → 50) to match distanceMm.
        // Segment i runs from point i-1 to point i, so two points 30 mm apart report
        // DegenerateSegment with atIndex i.
        for (i in 1 until draft.size) {
            val distM = ModelingGeometry.distanceMm(draft[i - 1], draft[i])
            if (distM < minDistMeters) {
                add(
                    ValidationIssue(
                        code = CODE_DEGENERATE,
                        severity = ValidationSeverity.ERROR,
                        message = "第 $i 段相邻点重合（间距 ${fmtM(distM)} m < ${config.minSegmentLengthM} m）",
                        atIndex = i,
                    ),
                )
            }
        }
        // 3. 自相交：仅检查"两条不相邻的折线段"，相邻段共享端点本来就是合法的。
        val n = draft.size - 1
        // n counts segments. With three points n is 2 and the only pair is adjacent, so a draft
        // needs at least four points before any pair is tested.
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                if (j == i + 1) continue // 相邻段
                // Only xMm and yMm enter the test, so segments that cross in plan view are
                // reported even at different altitudes. Each crossing pair is reported once, under
                // the lower index i.
                if (segmentsIntersect(draft[i], draft[i + 1], draft[j], draft[j + 1])) {
                    add(
                        ValidationIssue(
                            code = CODE_SELF_INTERSECTION,
                            severity = ValidationSeverity.ERROR,
                            message = "折线第 $i 段与第 $j 段相交",
                            atIndex = i,
                        ),
                    )
                }
            }
        }
        // 4. 深度安全值范围：不合法 → WARN
        if (depthMm != null) {
            val depthM = depthMm / 1_000.0
            // Both ends are inclusive: 3000 mm becomes 3.0 m and passes the default 0..3 m domain,
            // while 3001 mm warns.
            if (depthM < config.depthDomainM.start || depthM > config.depthDomainM.endInclusive) {
                add(
                    ValidationIssue(
                        code = CODE_DEPTH_OUT_OF_RANGE,
                        severity = ValidationSeverity.WARN,
                        message = "埋深 ${fmtM(depthMm.toDouble())} m 超出域 " +
                            "${config.depthDomainM.start}..${config.depthDomainM.endInclusive} m",
                        atIndex = null,
                    ),
                )
            }
        }
        // 5. 挂接点沿线位置越界
        val draftLengthM = draftLengthMm / 1_000.0
        val tol = config.chainageToleranceM
        for (j in junctions) {
            // Each junction outside the range adds its own issue. With a 120.5 m draft, a chainage
            // of 120.6 fails, while -1e-7 passes the default tolerance.
            if (j.chainageM < -tol || j.chainageM > draftLengthM + tol) {
                add(
                    ValidationIssue(
                        code = CODE_JUNCTION_CHAINAGE,
                        severity = ValidationSeverity.ERROR,
                        message = "挂接点 ${j.id} 的 chainage ${j.chainageM} m 不在 [0, ${fmtNum(draftLengthM)}] m 内",
                        atIndex = null,
                    ),
                )
            }
        }
    }

    /**
     * 是否含至少一条 Error（仅 Error 计入；Warn/Info 不计）。
     */
    fun hasError(issues: List<ValidationIssue>): Boolean =
        issues.any { it.severity == ValidationSeverity.ERROR }

    // ---- 内部几何判定 ----

    /**
     * 判定 `(a, b)` 与 `(c, d)` 两条线段是否相交（端点共线触碰也算）。
     *
     * 标准 CCW 测向法；坐标在毫米 Long 单位下做整数叉积。
     */
    private fun segmentsIntersect(
        a: PlanPoint,
        b: PlanPoint,
        c: PlanPoint,
        d: PlanPoint,
    ): Boolean {
        val d1 = orient(a, b, c)
        val d2 = orient(a, b, d)
        val d3 = orient(c, d, a)
        val d4 = orient(c, d, b)
        // This is a proper crossing: each segment's endpoints lie strictly on opposite sides of
        // the other segment's line.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) &&
            ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
        ) {
            return true
        }
        // 共线触碰：某一端点落在另一条线段上
        if (d1 == 0L && onSegment(a, b, c)) return true
        if (d2 == 0L && onSegment(a, b, d)) return true
        if (d3 == 0L && onSegment(c, d, a)) return true
        if (d4 == 0L && onSegment(c, d, b)) return true
        return false
    }

    /**
     * Cross product of b−a and c−a in millimetres, positive when c lies counterclockwise of a→b.
     * Example: a(0,0), b(10,0), c(5,5) gives 10·5 − 0·5 = 50.
     */
    private fun orient(a: PlanPoint, b: PlanPoint, c: PlanPoint): Long =
        (b.xMm - a.xMm) * (c.yMm - a.yMm) - (b.yMm - a.yMm) * (c.xMm - a.xMm)

    /**
     * Tests only the bounding box, so the result is correct only for points already known to be
     * collinear.
     */
    private fun onSegment(a: PlanPoint, b: PlanPoint, c: PlanPoint): Boolean =
        c.xMm in minOf(a.xMm, b.xMm)..maxOf(a.xMm, b.xMm) &&
            c.yMm in minOf(a.yMm, b.yMm)..maxOf(a.yMm, b.yMm)

    // ---- 输出文案格式化 ----

    private fun percent(r: Double): String = "%.1f%%".format(Locale.US, r * 100.0)

    /**
     * Converts millimetres to metres with three decimals, using Locale.US for a dot separator:
     * 1234.0 becomes "1.234".
     */
    private fun fmtM(mm: Double): String = "%.3f".format(Locale.US, mm / 1_000.0)

    private fun fmtNum(m: Double): String = "%.3f".format(Locale.US, m)
}
