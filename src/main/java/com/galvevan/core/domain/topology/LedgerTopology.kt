package com.galvevan.core.domain.topology

import kotlinx.serialization.Serializable

/**
 * 一账本一张拓扑图。
 */
@Serializable
data class LedgerTopology(
    val nodes: List<TopologyNode>,
    val edges: List<TopologyEdge>,
    /** 一对多枢纽名 */
    val hubs: List<String>,
    /** 回路名 */
    val circuits: List<String>,
    /** 连通分量 */
    val components: List<TopologyComponent>,
    /** nodeId → 所属连通分量的根 nodeId */
    val roots: Map<String, String>,
    val qualityFlags: List<QualityFlag>,
    val stats: TopologyStats,
)
