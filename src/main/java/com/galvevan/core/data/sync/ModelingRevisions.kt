/*
 * Serializable integer values keyed by string for segments, nodes and junctions; each map is empty
 * by default.
 */
package com.galvevan.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ModelingRevisions(
    val segments: Map<String, Int> = emptyMap(),
    val nodes: Map<String, Int> = emptyMap(),
    val junctions: Map<String, Int> = emptyMap(),
)
