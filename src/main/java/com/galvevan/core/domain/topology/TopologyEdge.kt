/*
 * Immutable serializable record of one edge linking two nodes by id, with optional length, cable
 * details and drawable flag.
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/**
 * Property names become encoded field names, so renaming one breaks previously serialized data.
 */
@Serializable
data class TopologyEdge(
    val id: String,
    val circuit: String,
    val fromId: String,
    val toId: String,
    val length: Double?,
    val cableModel: String,
    val remark: String,
    val splices: List<String>,
    val recordIds: List<String>,
    val drawable: Boolean,
    val skipReason: String,
)
