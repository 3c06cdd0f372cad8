package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

/**
 * A room-scoped polyline: its ordered [points] and the path length [lengthM] along them.
 */
data class RoomPolyline(
    val segmentId: String,
    val name: String,
    val circuit: String?,
    val points: List<ScenePoint>,
    val lengthM: Double,
    val revision: Int,
)
