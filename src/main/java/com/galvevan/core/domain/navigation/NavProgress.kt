package com.galvevan.core.domain.navigation

/**
 * 一次航迹刷新的进度快照（纯数据）。
 */
data class NavProgress(
    val state: NavState,
    val remainingDistanceM: Double,
    val nextWaypoint: RouteWaypoint?,
    val lateralOffsetM: Double,
    val waypointIndex: Int,
    val ticks: Long,
    val noRtkTicks: Int,
    val offRouteCount: Long,
    val waypointsReached: Long,
)
