/*
 * Holds one immutable, serializable node record: names, circuit and device type, linked record
 * ids, optional coordinates and anchor, plus depth and root placement.
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer, so TopologyAnchor and
 * AnchorSource must be serializable as well.
 */
@Serializable
data class TopologyNode(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val circuit: String,
    val deviceType: String,
    val recordIds: List<String>,
    val lat: Double?, val lon: Double?,
    val anchor: TopologyAnchor?,
    val anchorSource: AnchorSource?,
    val depth: Int,
    val rootId: String,
    val firstSeq: Int,
)
