/*
 * Supplies the millimetre arithmetic shared by drafts and fitting: planar distances, total and
 * cumulative polyline length, and conversion between PlanPoint and [x, y, alt] Long rows for
 * storage.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.geo.PlanPoint
import kotlin.math.hypot

/**
 * 建模纯几何助手 —— 纯 Kotlin、无 Android 依赖。
 *
 * 坐标为毫米整数（[PlanPoint]）。
 */
object ModelingGeometry {

    const val MM_PER_M = 1000.0

    /** 两点间的平面距离（毫米），不计高程。 */
    fun distanceMm(a: PlanPoint, b: PlanPoint): Double = hypot(
        (b.xMm - a.xMm).toDouble(),
        (b.yMm - a.yMm).toDouble(),
    )

    /** 折线总长（毫米）—— 首尾相邻累加。 */
    fun lengthMm(points: List<PlanPoint>): Double {
        var total = 0.0
        // Lists with fewer than two points give 0.0, since the range 0 until lastIndex is empty.
        for (i in 0 until points.lastIndex) total += distanceMm(points[i], points[i + 1])
        return total
    }

    /** 逐点累计长度（毫米）：首点为 0、末点 = [lengthMm]（单调递增）。 */
    fun cumulativeChainageMm(points: List<PlanPoint>): DoubleArray {
        val chainage = DoubleArray(points.size)
        for (i in 1 until points.size) {
            // For example, (0,0),(3000,4000),(3000,10000) yields [0, 5000, 11000]; an empty list
            // yields an empty array.
            chainage[i] = chainage[i - 1] + distanceMm(points[i - 1], points[i])
        }
        return chainage
    }

    /** `List<Long>`（[xMm,yMm,altMm] 三元组）↔ [PlanPoint]；缺项按 0 处理。 */
    fun toRow(point: PlanPoint): List<Long> = listOf(point.xMm, point.yMm, point.altMm)
    /**
     * Entries beyond the third are ignored, so toPoint(toRow(p)) returns p's coordinates.
     */
    fun toPoint(row: List<Long>): PlanPoint = PlanPoint(
        row.getOrElse(0) { 0L }, row.getOrElse(1) { 0L }, row.getOrElse(2) { 0L },
    )
    fun toRows(points: List<PlanPoint>): List<List<Long>> = points.map(::toRow)
    fun fromRows(rows: List<List<Long>>): List<PlanPoint> = rows.map(::toPoint)
}
