/*
 * Pure plan-geometry helpers for deriving a branch: they snap a picked point to a nearby existing
 * point, find a point's chainage along a host polyline, and propose names and junction types.
 * Coordinates are in millimetres; distanceMm returns millimetres, while connectDistanceM and
 * chainageMAtPoint return metres. No state is kept between calls.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.geo.PlanPoint

/**
 * 分支派生的纯 domain 算法：
 * - [snapToExisting]：把点吸附到容差内的已有端点/管点。
 * - [chainageMAtPoint]：把点投影到折线上并返回其桩号（m）。
 * - [defaultBranchName] / [connectDistanceM]：默认分支命名与连接距离。
 * - [branchJunctionType]：端点为 BRANCH，段内为 TEE。
 */
object BranchingLogic {

    /** 默认吸附容差（mm）。 */
    const val DEFAULT_SNAP_TOLERANCE_MM: Long = 400L

    /** 默认分支连接半径建议（m）。 */
    const val DEFAULT_CONNECT_THRESHOLD_M: Double = 5.0

    /**
     * 在 [candidates] 中取离 [point] 距离最小、且 ≤ [toleranceMm] 的吸附目标；并列取 id 字典序最小。
     * 无命中（全部超容差）→ null。
     */
    fun snapToExisting(
        point: PlanPoint,
        candidates: List<SnapCandidate>,
        toleranceMm: Long = DEFAULT_SNAP_TOLERANCE_MM,
    ): SnapResult? {
        var best: SnapResult? = null
        for (c in candidates) {
            val d = distanceMm(point, c.point)
            // A candidate exactly at the tolerance still qualifies, since only d > toleranceMm is
            // skipped.
            if (d > toleranceMm) continue
            val cur = best
            // A closer hit replaces the best, and an equal distance replaces it only for a
            // lexically smaller id, so the result does not depend on candidate order.
            if (cur == null ||
                d < cur.distanceMm ||
                (d == cur.distanceMm && c.id < cur.candidate.id)
            ) {
                best = SnapResult(c, d)
            }
        }
        return best
    }

    /**
     * 把 [point] 投影到 [polyline]（最近折线段点）并返回该点距起点的里程（单位 m）。
     * 沿折线从起点累加段长（毫米），命中段内插值得距起点米数。
     *
     * [polyline] 为空/单点 → 0.0。
     */
    fun chainageMAtPoint(polyline: List<PlanPoint>, point: PlanPoint): Double {
        if (polyline.size < 2) return 0.0
        var bestChainageMm = 0.0
        var bestDistance = Double.MAX_VALUE
        val cumulative = ModelingGeometry.cumulativeChainageMm(polyline)
        for (i in 0 until polyline.size - 1) {
            val a = polyline[i]
            val b = polyline[i + 1]
            val dx = (b.xMm - a.xMm).toDouble()
            val dy = (b.yMm - a.yMm).toDouble()
            val lenSq = dx * dx + dy * dy
            // 退化（零长）段按其起点参与比较
            val t = if (lenSq <= 0.0) 0.0
            else (((point.xMm - a.xMm) * dx + (point.yMm - a.yMm) * dy) / lenSq)
                .coerceIn(0.0, 1.0)
            // t is the projection parameter clamped to 0..1, so the foot point stays on the
            // segment and points beyond either end map to the nearer vertex.
            val px = a.xMm + dx * t
            val py = a.yMm + dy * t
            val d = Math.hypot(point.xMm - px, point.yMm - py)
            // Strict < keeps the earlier segment on ties. Example: for polyline
            // (0,0),(1000,0),(1000,1000) and point (1500,500), segment 0 gives d≈707 and segment 1
            // gives t=0.5 and d=500, so the result is cumulative[1]+500 mm, which is 1.5 m when
            // cumulative[1] is 1000.
            if (d < bestDistance) {
                bestDistance = d
                val segLen = Math.sqrt(lenSq)
                bestChainageMm = cumulative[i] + t * segLen
            }
        }
        return bestChainageMm / 1000.0
    }

    /** 两点的欧氏距离（毫米）。 */
    fun distanceMm(a: PlanPoint, b: PlanPoint): Double = Math.hypot((b.xMm - a.xMm).toDouble(), (b.yMm - a.yMm).toDouble())

    /**
     * 两点的分支连接距离（m）。
     */
    fun connectDistanceM(a: PlanPoint, b: PlanPoint): Double = distanceMm(a, b) / 1000.0

    /**
     * 默认分支命名建议，如「分支-{主线段名}」；同名追加序号去重。
     */
    fun defaultBranchName(hostName: String, existingNames: Set<String>): String {
        // A blank host name falls back to the fixed text 段.
        val base = "分支-" + hostName.ifBlank { "段" }
        if (base !in existingNames) return base
        // Suffixes start at 2: with existing names 分支-A and 分支-A-2, host A yields 分支-A-3, and the
        // loop ends because the set is finite.
        var i = 2
        while (true) {
            val c = "$base-$i"
            if (c !in existingNames) return c
            i++
        }
    }

    /**
     * 首/尾端点 → BRANCH；其余为段内 TEE。
     */
    fun branchJunctionType(index: Int, size: Int): JunctionType =
        if (isEndpoint(index, size)) JunctionType.BRANCH else JunctionType.TEE

    /**
     * 是否为端点（折点索引 0 或尾点）。
     */
    fun isEndpoint(index: Int, size: Int): Boolean = index == 0 || index == size - 1
}
