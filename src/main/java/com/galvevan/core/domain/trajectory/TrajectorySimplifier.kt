/*
 * Thins a planar trajectory in two independent ways, both working only on eastM/northM and both
 * returning a new list that leaves the input untouched. simplify runs a recursive Douglas-Peucker
 * pass. Every recursive call marks kept indices in one shared BooleanArray, and the points are
 * filtered by that array at the end. filterByMinDistance makes a single forward pass instead,
 * comparing each point with the last point it kept.
 */
package com.galvevan.core.domain.trajectory

import kotlin.math.hypot

/**
 * 轨迹点抽稀（Douglas-Peucker）与等距过滤。纯函数、无 Android 依赖。
 *
 * 两者在 ENU 平面坐标上计算，TrajectoryPoint.eastM/northM。
 */
object TrajectorySimplifier {

    /**
     * Douglas-Peucker：保留与简化线的最大垂距 > toleranceM 的点。
     * 始终保留首尾点。返回新列表，原列表不可变。
     */
    fun simplify(points: List<TrajectoryPoint>, toleranceM: Double): List<TrajectoryPoint> {
        // With two or fewer points, or a non-positive tolerance, nothing can be dropped, so a
        // plain copy is returned.
        if (points.size <= 2 || toleranceM <= 0.0) return points.toList()
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true
        // Only the two endpoints start as kept, and the recursion can only set further entries to
        // true.
        simplifyRange(points, 0, points.size - 1, toleranceM, keep)
        return points.filterIndexed { i, _ -> keep[i] }
    }

    /**
     * 等距过滤：保留与上一保留点距离 ≥ minM 的点（首点始终保留）。
     */
    fun filterByMinDistance(points: List<TrajectoryPoint>, minM: Double): List<TrajectoryPoint> {
        // Distance is measured from the last kept point, not the previous point. For steps of 0.4
        // m along a line with minM 1.0, points at 0, 1.2 and 2.4 are kept.
        if (minM <= 0.0 || points.size <= 1) return points.toList()
        val out = ArrayList<TrajectoryPoint>(points.size)
        var last: TrajectoryPoint = points[0]
        out.add(last)
        for (i in 1 until points.size) {
            val p = points[i]
            if (planarDistance(last, p) >= minM) {
                out.add(p)
                last = p
            }
        }
        return out
    }

    private fun simplifyRange(
        points: List<TrajectoryPoint>,
        start: Int,
        end: Int,
        toleranceM: Double,
        keep: BooleanArray,
    ) {
        // Adjacent indices have no interior point to test.
        if (end <= start + 1) return
        val a = points[start]
        val b = points[end]
        var maxDist = -1.0
        var maxIdx = -1
        for (i in start + 1 until end) {
            val d = perpendicularDistance(points[i], a, b)
            if (d > maxDist) {
                maxDist = d
                maxIdx = i
            }
        }
        // The test is strict, so a point exactly at the tolerance is dropped. The farthest point
        // becomes an endpoint of both halves.
        if (maxIdx >= 0 && maxDist > toleranceM) {
            keep[maxIdx] = true
            simplifyRange(points, start, maxIdx, toleranceM, keep)
            simplifyRange(points, maxIdx, end, toleranceM, keep)
        }
    }

    /** 点到线段 a-b 在平面上的垂直距离。 */
    private fun perpendicularDistance(p: TrajectoryPoint, a: TrajectoryPoint, b: TrajectoryPoint): Double {
        val dx = b.eastM - a.eastM
        val dy = b.northM - a.northM
        val px = p.eastM - a.eastM
        val py = p.northM - a.northM
        val len2 = dx * dx + dy * dy
        if (len2 <= 1e-18) return hypot(px, py) // a == b 退化：点到点的距离
        // Clamping t measures distance to the segment, not the infinite line. For a=(0,0),
        // b=(10,0), p=(12,3), t=1.2 is clamped to 1, giving hypot(2,3)≈3.61.
        val t = ((px * dx + py * dy) / len2).coerceIn(0.0, 1.0)
        val projX = a.eastM + t * dx
        val projY = a.northM + t * dy
        return hypot(p.eastM - projX, p.northM - projY)
    }

    private fun planarDistance(a: TrajectoryPoint, b: TrajectoryPoint): Double {
        val dx = b.eastM - a.eastM
        val dy = b.northM - a.northM
        return hypot(dx, dy)
    }
}
