/*
 * Snap target: an existing node, or position t along an edge.
 */
package com.galvevan.core.domain.navigation

sealed interface SnapTarget {
    /** 吸附到既有节点，路径可直接 nodeId 起算。 */
    data class Node(val nodeId: String) : SnapTarget

    /** 吸附到管段上 [t] 处；导航接入视为 (edge.fromId, edge.toId) 双岔口。 */
    data class Edge(val edgeId: String, val t: Double) : SnapTarget
}
