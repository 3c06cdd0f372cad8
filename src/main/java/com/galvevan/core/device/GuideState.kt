package com.galvevan.core.device

import com.galvevan.core.domain.navigation.NavState
import com.galvevan.core.domain.navigation.RoutePlan
import com.galvevan.core.domain.navigation.RouteWaypoint

/**
 * Snapshot of the in-process guide session for live UI and diagnostics: distance to the next
 * waypoint, lateral deviation and nav state.
 *
 * @property taskActive whether a guide task is currently running.
 * @property route the current route, if any.
 * @property currentWaypoint the waypoint being advanced toward, or null.
 * @property currentWaypointIndex index of [currentWaypoint] in the route, or -1 by default.
 * @property remainingDistanceM distance to go within the current leg.
 * @property lateralDeviationM perpendicular distance from the current leg centerline.
 * @property navState the route state machine's current state (IDLE by default).
 * @property counters lifecycle counters for the diagnostics screen.
 * @property updatedAtMs millis of the last update.
 */
data class GuideState(
    val taskActive: Boolean = false,
    val route: RoutePlan? = null,
    val currentWaypoint: RouteWaypoint? = null,
    val currentWaypointIndex: Int = -1,
    val remainingDistanceM: Double = 0.0,
    val lateralDeviationM: Double = 0.0,
    val navState: NavState = NavState.IDLE,
    val counters: GuideCounters = GuideCounters(),
    val updatedAtMs: Long = 0,
)
