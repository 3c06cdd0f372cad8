/*
 * Builds a TrajectorySummary from ENU points, and the Trajectory extension simply passes its
 * points and times to summarize. An empty list yields zeros with a null bbox. Otherwise one pass
 * over consecutive pairs sums segment lengths and tracks the longest, and a second pass finds the
 * bounding box.
 */
package com.galvevan.core.domain.trajectory

import kotlin.math.hypot

/**
 * 轨迹统计（点数、时间跨度、总长度、最大段距、bbox），基于 ENU 平面坐标，无 Android 依赖。
 */

fun Trajectory.summary(): TrajectorySummary = summarize(points, startedAtMs, endedAtMs)

fun summarize(
    points: List<TrajectoryPoint>,
    startedAtMs: Long,
    endedAtMs: Long?,
): TrajectorySummary {
    if (points.isEmpty()) {
        return TrajectorySummary(
            pointCount = 0,
            durationMs = 0L,
            lengthM = 0.0,
            maxGapM = 0.0,
            bbox = null,
        )
    }
    var eastMin = points[0].eastM
    var northMin = points[0].northM
    var eastMax = points[0].eastM
    var northMax = points[0].northM
    var total = 0.0
    var maxSeg = 0.0
    // With a single point the loop does not run, so length and maxGap stay 0 and the bbox
    // collapses to that point.
    for (i in 1 until points.size) {
        val a = points[i - 1]
        val b = points[i]
        val segDx = b.eastM - a.eastM
        val segDy = b.northM - a.northM
        val seg = hypot(segDx, segDy)
        total += seg
        if (seg > maxSeg) maxSeg = seg
    }
    for (p in points) {
        if (p.eastM < eastMin) eastMin = p.eastM
        if (p.eastM > eastMax) eastMax = p.eastM
        if (p.northM < northMin) northMin = p.northM
        if (p.northM > northMax) northMax = p.northM
    }
    // An unfinished trajectory (null endedAtMs) ends at its last point's timestamp. A negative
    // span, for example a start of 5000 and an end of 3000, is clamped to 0.
    val end = endedAtMs ?: points.last().timestampMs
    val duration = (end - startedAtMs).coerceAtLeast(0L)
    return TrajectorySummary(
        pointCount = points.size,
        durationMs = duration,
        lengthM = total,
        maxGapM = maxSeg,
        bbox = TrajectoryBbox(eastMin, northMin, eastMax, northMax),
    )
}
