/*
 * Placement is requested by screen point, and its outcome arrives later on placementEvents rather
 * than as a return value.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec2
import kotlinx.coroutines.flow.Flow

interface ArInteractionController {
    fun requestPlacement(screen: Vec2)
    val placementEvents: Flow<PlacementEvent>
}
