package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/**
 * Top-level statistics about a [Topology].
 */
@Serializable
data class TopologyStats(
    val nodeCount: Int,
    val implicitNodeCount: Int,
    val edgeCount: Int,
    val componentCount: Int,
    val drawableEdgeCount: Int,
    val hubCount: Int,
)
