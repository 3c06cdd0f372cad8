/*
 * Places connection points (junctions) onto a host polyline by their distance along it, and
 * returns a denser polyline that contains every junction as a vertex. Junctions are first sorted
 * stably by chainage. Each one is checked against the range policy, then located either on an
 * existing vertex (within tolerance) or at an interpolated point inside a segment. A second pass
 * emits the original vertices in order and inserts each segment's interpolated points before that
 * segment's end vertex. Per-vertex degrees are derived last from the emitted vertex indices.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint
import kotlin.math.roundToLong

/**
 * 挂接点拓扑物化（纯函数）。
 *
 * 输入：原始折线 [polyline] + 挂接点列表 [junctions]；输出：[MaterializedPolyline]。
 *
 * 处理：
 *  1. `S[i]` = 原始折线累计弧长（mm），见 [ModelingGeometry.cumulativeChainageMm]；
 *  2. 处理前对 `junctions` 按 (chainageM, 原序号) 稳定排序，不依赖上游排序；
 *  3. 范围策略：[JunctionRangePolicy.REJECT] 对越出 `[0, S_total]`（含容差）或非有限的 chainage 返回失败；
 *     [JunctionRangePolicy.CLAMP] 把 chainage 夹到 `[0, S_total]`（非有限取 0），并以
 *     [MaterializedJunction.clamped] 标记；
 *  4. 每点求 chainage C 所在位置：
 *     - C 与某原顶点的累计弧长相差在容差内（含起点端、终点端）→ 就地落到该原顶点（不新增顶点）；
 *     - 否则在所在段内线性插值造点；
 *  5. 输出增强折线：原顶点序列中按段插入造点，去重键 = (所属段, 造点坐标)，同段同坐标的造点只产一个；
 *  6. [MaterializedJunction.vertexIndex] 为挂接点在增强折线中的点索引；
 *  7. [MaterializedPolyline.degrees]：按挂接点所在顶点分组，依 chainage 是否大于 0、是否小于宿主总长取 1/0。
 */
object JunctionMaterializer {

    /**
     * @param policy 范围策略（默认 [JunctionRangePolicy.CLAMP]）。
     * @param toleranceM 端点/顶点容差（m，默认 1e-6 m）。
     */
    fun materialize(
        polyline: List<PlanPoint>,
        junctions: List<SegmentJunction>,
        policy: JunctionRangePolicy = JunctionRangePolicy.CLAMP,
        toleranceM: Double = 1e-6
    ): Outcome<MaterializedPolyline> {
        if (polyline.size < 2) {
            return ModelingFailures.fail(
                "EmptyPolyline",
                "宿主折线至少需 2 个点，实际 ${polyline.size}"
            )
        }

        // Every later comparison is done in millimetres against s; the last entry is the host
        // length.
        val s = ModelingGeometry.cumulativeChainageMm(polyline) // mm
        val last = polyline.lastIndex
        val total = s[last]
        val totalM = total / 1000.0
        val tolMm = toleranceM * 1000.0

        // —— 范围策略 + 段定位/插值（处理前显式稳定排序）——
        val ordered = junctions.withIndex().sortedWith(compareBy({ it.value.chainageM }, { it.index }))
        // The per-junction arrays below are all indexed by sorted position j, not by input
        // position.
        val nJ = ordered.size
        val locC = DoubleArray(nJ)         // clamp 后的 chainage（m），供度数计算
        val clamped = BooleanArray(nJ)
        val onVertex = BooleanArray(nJ)    // 就地标记（落在原顶点上）
        val vertexIdxOf = IntArray(nJ)     // onVertex 时所在的原顶点索引
        val segOf = IntArray(nJ) { -1 }    // 造点时所在的段索引
        val interpPt = arrayOfNulls<PlanPoint>(nJ)

        for (j in 0 until nJ) {
            val jun = ordered[j].value
            val cM = jun.chainageM

            // 范围判定（clamp 或 reject）
            if (!cM.isFinite()) {
                if (policy == JunctionRangePolicy.REJECT)
                    return ModelingFailures.fail(
                        "NonFiniteChainage",
                        "挂接点 ${jun.id} 的 chainage 非有限：$cM"
                    )
                // CLAMP：非有限无法定位 → 按 chainage 0 处理
                locC[j] = 0.0
                clamped[j] = true
            } else {
                // Only REJECT fails here; values within tolerance past an end, and every
                // out-of-range value under CLAMP, are coerced on the next line.
                if ((cM < -toleranceM || cM > totalM + toleranceM) && policy == JunctionRangePolicy.REJECT)
                    return ModelingFailures.fail(
                        "ChainageOutOfRange",
                        "挂接点 ${jun.id} 的 chainage $cM m 不在 [0, $totalM] m 内"
                    )
                locC[j] = cM.coerceIn(0.0, totalM)
                // A value only slightly past an end still gets the flag, because coercion changed
                // it, e.g. -1e-7 m becomes 0 and clamped is true.
                clamped[j] = locC[j] != cM
            }

            val cMm = locC[j] * 1000.0
            // 找最后一个累计弧长不超过 cMm（含容差）的原顶点 v
            var v = 0
            // Finds the last vertex whose chainage is at most the target plus tolerance. Example:
            // s=[0,1000,3000] and 1.5 m gives 1500 mm, so v=1, the gap of 500 mm is above
            // tolerance, and t=500/2000=0.25 on segment 1.
            while (v < last && s[v + 1] <= cMm + tolMm) v++
            if (v != last && !(cMm - s[v] <= tolMm)) {
                // 段内：线性插值
                val ds = s[v + 1] - s[v]
                // A zero-length segment yields t=0 instead of dividing by zero.
                val t = if (ds <= 0.0) 0.0 else (cMm - s[v]) / ds
                segOf[j] = v
                interpPt[j] = interpolate(polyline[v], polyline[v + 1], t)
                continue
            }
            // 距原顶点 v 在容差内（或已到末顶点）→ 就地
            onVertex[j] = true
            vertexIdxOf[j] = v
        }

        // —— 输出增强折线：原顶点序列中按段插入造点；mapped[j] 为挂接点在增强折线中的索引 ——
        val emitted = ArrayList<PlanPoint>(polyline.size + nJ)
        // Vertex 0 goes first, so junctions on it map to index 0 before the segment loop starts.
        emitted.add(polyline[0]) // 原顶点 0
        val mapped = IntArray(nJ) { -1 }
        for (j in 0 until nJ) {
            if (onVertex[j] && vertexIdxOf[j] == 0) mapped[j] = 0 // 起点顶点
        }

        // Two junctions in the same segment whose rounded mm coordinates coincide share one
        // emitted point and one index.
        val keyed = HashMap<Int, HashMap<PlanPoint, Int>>() // seg → 造点坐标 → emitted 索引（同段同坐标只插一次）

        for (seg in 0 until last) {
            // 该段内的造点（按排序后的 chainage 序）
            for (j in 0 until nJ) {
                // Because j follows ascending chainage, the points inserted into one segment stay
                // in order along the host.
                if (onVertex[j] || segOf[j] != seg) continue
                val pt = interpPt[j]!!
                val key = pt
                val segMap = keyed.getOrPut(seg) { HashMap() }
                mapped[j] = segMap.getOrPut(key) {
                    emitted.add(pt)
                    emitted.size - 1
                }
            }
            // 段末原顶点（原顶点 seg+1）
            emitted.add(polyline[seg + 1])
            // Junctions that sit on vertex seg+1 take the index of that vertex just emitted.
            val endIdx = emitted.lastIndex
            for (j in 0 until nJ) {
                if (onVertex[j] && vertexIdxOf[j] == seg + 1) mapped[j] = endIdx
            }
        }

        // The output keeps the sorted chainage order, not the input order.
        val junctionsOut = (0 until nJ).map { j ->
            val point = if (onVertex[j]) polyline[vertexIdxOf[j]] else interpPt[j]!!
            MaterializedJunction(
                junction = ordered[j].value,
                point = point,
                vertexIndex = mapped[j],
                chainageM = locC[j],
                clamped = clamped[j]
            )
        }

        // —— 设计度数（按挂接点所在顶点分组）——
        val degrees = computeDegrees(junctionsOut, totalM)

        // CLAMP never fails past the size check; REJECT returns earlier on its first offending
        // junction.
        return Outcome.Ok(
            MaterializedPolyline(
                points = emitted,
                junctions = junctionsOut,
                hostLengthMm = total,
                degrees = degrees
            )
        )
    }

    /**
     * Groups by emitted index, so junctions that share a vertex collapse into one entry. The first
     * junction in a group has the lowest chainage. Example: a group at chainage 0 on a 30 m host
     * gives 0 and 1.
     */
    private fun computeDegrees(junctions: List<MaterializedJunction>, hostLenM: Double): List<JunctionDegree> =
        junctions.groupBy { it.vertexIndex }
            .entries
            .sortedBy { it.key }
            .map { (vi, group) ->
                val cM = group.first().chainageM // 取该顶点第一个挂接点的 chainage
                // Arguments are vertex index, chainage, 1 unless at the start, 1 unless at the
                // end, and the group's junction count.
                JunctionDegree(
                    vi,
                    cM,
                    if (cM > 0.0) 1 else 0,      // 非起点端
                    if (cM < hostLenM) 1 else 0, // 非终点端
                    group.size
                )
            }

    /** 线性插值，坐标取整到 mm。 */
    private fun interpolate(a: PlanPoint, b: PlanPoint, t: Double): PlanPoint =
        PlanPoint(
            xMm = (a.xMm + (b.xMm - a.xMm) * t).roundToLong(),
            yMm = (a.yMm + (b.yMm - a.yMm) * t).roundToLong(),
            altMm = (a.altMm + (b.altMm - a.altMm) * t).roundToLong()
        )
}
