/*
 * Turns a tube polyline into line edges for drawing. Each segment gets a centre line, a top line
 * raised by the radius, and left and right lines offset sideways in the XZ plane. Side lines are
 * skipped for segments that are nearly vertical or very short, and closure adds one extra centre
 * edge from the last point back to the first.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.hypot

/** 生成水平侧线所需的最小段长（XZ 平面，米）。 */
private const val TUBE_SIDE_MIN_LENGTH_M = 1e-6

/**
 * Only y changes; x and z are copied.
 */
private fun SceneSpan3.raiseY(dy: Double) = copy(y = y + dy)

private fun SceneSpan3.offsetXZ(dx: Double, dz: Double) = copy(x = x + dx, z = z + dz)

/**
 * 为管线折线构建显示边：每段生成中心线、顶面线，以及左右水平侧线（段过短时无侧线）；
 * closure 且点数 ≥ 3 时补一条末点 → 首点的中心线。
 */
fun tubeEdges(points: List<SceneSpan3>, radiusM: Double, closure: Boolean): List<TubeEdge> {
    // With fewer than two points there is no segment, so there are no edges.
    if (points.size < 2) return emptyList()
    // Capacity is four edges per point, the most one segment can add.
    val edges = ArrayList<TubeEdge>(points.size * 4)
    for (i in 0 until points.size - 1) {
        val a = points[i]; val b = points[i + 1]
        // 中心线：沿原折线（不抬高）。
        edges += TubeEdge(a, b, TubeEdgeRole.CENTER)
        // 顶面线：中心线抬高 radiusM 米。
        edges += TubeEdge(a.raiseY(radiusM), b.raiseY(radiusM), TubeEdgeRole.TOP)
        // 侧线：XZ 平面内垂直于段方向偏移，Y 不变。
        val offset = horizontalSideOffset(a, b, radiusM) ?: continue
        edges += TubeEdge(a.offsetXZ(offset.first, offset.second), b.offsetXZ(offset.first, offset.second), TubeEdgeRole.SIDE_LEFT)
        edges += TubeEdge(a.offsetXZ(-offset.first, -offset.second), b.offsetXZ(-offset.first, -offset.second), TubeEdgeRole.SIDE_RIGHT)
    }
    // 闭合边：末点 → 首点。
    if (closure && points.size >= 3) edges += TubeEdge(points[points.size - 1], points[0], TubeEdgeRole.CENTER)
    return edges
}

/** XZ 平面内垂直 (a→b) 方向、长度为 r 的偏移（返回 (OffsetX, OffsetZ)），线段太短时 null。 */
private fun horizontalSideOffset(a: SceneSpan3, b: SceneSpan3, r: Double): Pair<Double, Double>? {
    // Only the horizontal run counts, so a segment whose ends differ only in y has length 0 and
    // gets no side lines.
    val dx = b.x - a.x; val dz = b.z - a.z
    val len = hypot(dx, dz)
    if (len < TUBE_SIDE_MIN_LENGTH_M) return null
    // 垂直于 (dx, dz) 的单位向量 = (-dz, dx)/len；左侧 +r，右侧 -r。
    return (-dz / len * r) to (dx / len * r)
}
