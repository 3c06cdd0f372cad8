package com.galvevan.core.domain.navigation

/** 导航图构建统计。 */
data class NavigationGraphStats(
    /** 导航节点总数（= 拓扑节点总数） */
    val nodeCount: Int,
    /** 有锚点节点数 */
    val anchoredNodeCount: Int,
    /** 导航边数（与拓扑可靠段数一致） */
    val edgeCount: Int,
    /** 拓扑可靠段数（应与 edgeCount 相等） */
    val reliableSegmentCount: Int,
    /** 无任何导航边的孤立节点数 */
    val isolatedNodeCount: Int,
    /** 从有锚点节点出发统计的连通块数 */
    val reliableComponentCount: Int,
    /** 拓扑连通块数 */
    val topologyComponentCount: Int,
)
