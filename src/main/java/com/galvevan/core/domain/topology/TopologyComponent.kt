/*
 * Serializable record of node ids on a circuit, with one id named as root.
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

@Serializable
data class TopologyComponent(
    val id: String,
    val circuit: String,
    val rootId: String,
    val nodeIds: List<String>,
)
