/*
 * Route plan waypoint: node id, display name and anchored position.
 */
package com.galvevan.core.domain.navigation

data class RouteWaypoint(
    val nodeId: String,
    val name: String,
    val position: NavPoint,
)
