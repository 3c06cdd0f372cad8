/*
 * Offers synchronous depth lookups and frame acquisition, plus an asynchronous path in which
 * results of requestDistance arrive on distanceEvents. Frames from acquireDepthFrame are
 * AutoCloseable and need closing.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DepthProvider {
    fun depthAt(screen: Vec2): DepthSample?
    fun acquireDepthFrame(): DepthFrame?
    val occlusionEnabled: StateFlow<Boolean>
    val mode: StateFlow<DepthMode>
    val supported: Boolean
    fun setOcclusionEnabled(enabled: Boolean)

    fun requestDistance(screen: Vec2)
    val distanceEvents: Flow<DistanceEvent>
}
