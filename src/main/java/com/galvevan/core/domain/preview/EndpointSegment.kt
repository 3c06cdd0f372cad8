/*
 * Holds a named segment's two end coordinates and an optional node id for each end.
 */
package com.galvevan.core.domain.preview

data class EndpointSegment(
    val name: String,
    val startX: Double,
    val startY: Double,
    val endX: Double,
    val endY: Double,
    val startNodeId: String? = null,
    val endNodeId: String? = null,
)
