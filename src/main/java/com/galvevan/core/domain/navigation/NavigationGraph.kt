/*
 * Projects a ledger topology into a navigation graph. Each node gets an optional planar position
 * from its anchor, qualifying topology edges become length-weighted edges, and build statistics
 * are collected. The companion's from is the only way to build one. The private constructor then
 * indexes nodes by ID and derives the undirected adjacency that neighbors and degree read.
 * Building fails when the edge count disagrees with the topology's reliable segment count.
 */
package com.galvevan.core.domain.navigation

import com.galvevan.core.domain.topology.LedgerTopology
import com.galvevan.core.domain.topology.computeReliableSegments
import kotlin.math.hypot

/**
 * 导航图：将 [LedgerTopology] 投影为端点坐标与图边。
 *
 * 节点位置取锚点 `(east, z = −north)`；锚点为 null 的节点位置为 null（未锚定）。
 * 仅 drawable、两端均有位置且长度大于 0.01 m 的边纳入 [edges]；边 ID 与拓扑一致。
 *
 * @property nodes 节点视图，顺序与 [LedgerTopology.nodes] 一致
 * @property edges 图边（顺序与拓扑中边的顺序一致）
 * @property stats 构建统计
 *
 * @see buildAdjacency 无向邻接
 */
class NavigationGraph private constructor(
    val nodes: List<NavNode>,
    val edges: List<NavEdge>,
    val stats: NavigationGraphStats,
) {
    /**
     * If two nodes share an ID, associateBy keeps the later one, so node() returns that entry.
     */
    private val nodeIndex: Map<String, NavNode> = nodes.associateBy { it.id }
    /**
     * Rebuilt from the same edge list that from used, so neighbors matches the adjacency behind
     * the statistics.
     */
    private val adjacency: Map<String, List<NavEdge>> = buildAdjacency(edges)

    val nodeCount: Int get() = nodes.size

    val edgeCount: Int get() = edges.size

    fun node(id: String): NavNode? = nodeIndex[id]

    fun contains(id: String): Boolean = nodeIndex.containsKey(id)

    /**
     * Unknown IDs and nodes without edges, including unanchored ones, both yield an empty list.
     */
    fun neighbors(id: String): List<NavEdge> = adjacency[id] ?: emptyList()

    fun degree(id: String): Int = neighbors(id).size

    companion object {
        private const val ZERO_LENGTH_M: Double = 0.01

        /**
         * 由 [topo] 构建导航图。
         *
         * @param topo 台账拓扑
         * @return [NavigationGraph]
         * @throws IllegalArgumentException 若导航边数与可靠段数不一致
         */
        fun from(topo: LedgerTopology): NavigationGraph {
            val nodes = topo.nodes.map { n ->
                NavNode(
                    id = n.id,
                    name = n.name,
                    circuit = n.circuit,
                    aliases = n.aliases,
                    position = n.anchor?.let { anchor ->
                        NavPoint(anchor.east, northToZ(anchor.north))
                    },
                )
            }
            val posById = nodes.associate { it.id to it.position }
            // An edge is dropped unless it is drawable, both endpoints are positioned and its
            // length exceeds 0.01 m. For example, endpoints (0, 0) and (0.006, 0.008) give length
            // 0.01 and are dropped.
            val edges = topo.edges.mapNotNull { e ->
                val from = posById[e.fromId]
                val to = posById[e.toId]
                if (!e.drawable || from == null || to == null) return@mapNotNull null
                val len = hypot(from.xM - to.xM, from.zM - to.zM)
                if (len <= ZERO_LENGTH_M) return@mapNotNull null
                NavEdge(
                    e.id,
                    e.circuit,
                    e.fromId,
                    e.toId,
                    from,
                    to,
                    len,
                )
            }
            val reliableSegmentCount = computeReliableSegments(topo).size
            // Any mismatch with computeReliableSegments aborts the build with
            // IllegalArgumentException.
            require(edges.size == reliableSegmentCount) {
                "导航边数(${edges.size})与可靠段数(${reliableSegmentCount})不一致"
            }
            val adjacency = buildAdjacency(edges)
            val isolated = nodes.count { n -> adjacency[n.id].isNullOrEmpty() }
            val stats = NavigationGraphStats(
                nodeCount = nodes.size,
                anchoredNodeCount = nodes.count { it.anchored },
                edgeCount = edges.size,
                reliableSegmentCount = reliableSegmentCount,
                isolatedNodeCount = isolated,
                reliableComponentCount = countReliableComponents(nodes, adjacency),
                topologyComponentCount = topo.components.size,
            )
            return NavigationGraph(
                nodes = nodes,
                edges = edges,
                stats = stats,
            )
        }
    }
}
