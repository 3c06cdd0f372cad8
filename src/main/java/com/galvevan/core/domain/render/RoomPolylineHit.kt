package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

/**
 * A point-to-polyline hit: [point] on [polyline] at [distanceM] from the query point.
 */
data class RoomPolylineHit(
    val polyline: RoomPolyline,
    val point: ScenePoint,
    val distanceM: Double,
)
