/*
 * An immutable route result holding ordered waypoints, per-leg lengths and a total, validated on
 * construction.
 */
package com.galvevan.core.domain.navigation

/**
 * 一段规划好的路线（纯值）。
 * @property waypoints 有序航点（不能为空）。
 * @property segmentLengthsM [waypoints] 相邻点间的分段长度（米）；长度 = waypoints.size-1；用于剩余长度估算。
 * @property totalLengthM 总规划长度（米）。
 */
data class RoutePlan(
    val waypoints: List<RouteWaypoint>,
    val segmentLengthsM: List<Double>,
    val totalLengthM: Double,
) : RouteResult {
    init {
        require(waypoints.isNotEmpty()) { "航点不能为空" }
        // This rule keeps segmentLengthsM[i] aligned with the leg from waypoint i to i + 1.
        require(segmentLengthsM.size == waypoints.size - 1) {
            "分段数(${segmentLengthsM.size})应等于航点数-1(${waypoints.size - 1})"
        }
    }
}
