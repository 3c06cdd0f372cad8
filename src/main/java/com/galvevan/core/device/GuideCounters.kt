package com.galvevan.core.device

/**
 * Lifecycle counters of the guide session, shown on the diagnostics screen.
 */
data class GuideCounters(
    val tasksStarted: Long = 0,
    val tasksCompleted: Long = 0,
    val tasksCancelled: Long = 0,
    val poseTicks: Long = 0,
    val waypointsReached: Long = 0,
    val offRouteCount: Long = 0,
    val noRtkTicks: Int = 0,
)
