/*
 * Serializable pair of east and north coordinates, both held as doubles.
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

@Serializable
data class TopologyAnchor(val east: Double, val north: Double)
