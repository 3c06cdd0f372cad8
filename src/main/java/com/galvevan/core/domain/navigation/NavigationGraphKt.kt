/*
 * Provides graph helpers for building an undirected adjacency map, counting components reached
 * from anchored nodes, and converting north to z.
 */
@file:JvmName("NavigationGraphKt")

package com.galvevan.core.domain.navigation

/** 从边表构建无向邻接表。 */
internal fun buildAdjacency(edges: List<NavEdge>): Map<String, List<NavEdge>> {
    val adj = mutableMapOf<String, MutableList<NavEdge>>()
    for (e in edges) {
        // Each edge is listed under both endpoints, so a self-loop appears twice in one list.
        adj.getOrPut(e.fromId) { mutableListOf() }.add(e)
        adj.getOrPut(e.toId) { mutableListOf() }.add(e)
    }
    return adj
}

/** 从有锚点的节点出发，沿无向边统计连通块数（忽略未锚定节点）。 */
internal fun countReliableComponents(
    nodes: List<NavNode>,
    adjacency: Map<String, List<NavEdge>>,
): Int {
    val visited = HashSet<String>()
    var count = 0
    for (n in nodes) {
        // Unanchored nodes never start a component but are still visited when reached through an
        // edge.
        if (!n.anchored || n.id in visited) continue
        count++
        val stack = ArrayDeque<String>()
        stack.addLast(n.id)
        visited.add(n.id)
        while (stack.isNotEmpty()) {
            val id = stack.removeLast()
            for (e in adjacency[id].orEmpty()) {
                val next = if (e.fromId == id) e.toId else e.fromId
                if (visited.add(next)) stack.addLast(next)
            }
        }
    }
    return count
}

/** 北向坐标转 z（z = −north，避免产生 −0.0）。 */
internal fun northToZ(north: Double): Double =
    if (north == 0.0) 0.0 else -north
