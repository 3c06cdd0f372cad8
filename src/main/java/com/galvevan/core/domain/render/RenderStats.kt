/*
 * Plain holder of segment, hub, node and circuit counts.
 */
package com.galvevan.core.domain.render

data class RenderStats(
    val segmentCount: Int,
    val hubCount: Int,
    val nodeCount: Int,
    val circuitCount: Int,
)
