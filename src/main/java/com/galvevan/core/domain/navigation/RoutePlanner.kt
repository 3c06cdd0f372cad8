/*
 * Plans routes over a navigation graph: a goal is resolved to a node id, Dijkstra finds the
 * shortest path between anchored nodes, and the node path becomes waypoints plus per-leg lengths.
 * plan is the core entry point. planFrom snaps a free point first, then calls plan once for each
 * candidate start node and keeps the shortest result. The companion factories build the graph and
 * name resolver once, so one planner can serve many calls.
 */
package com.galvevan.core.domain.navigation

import com.galvevan.core.domain.topology.LedgerTopology
import java.util.PriorityQueue

/**
 * 解析终点 + 最短 anchored 连通路径 + [RoutePlan] / [NoRoute]。
 *
 * 可重用：构造时建一次 [NavigationGraph] 与 [NodeNameResolver]，多次规划共用。
 * 全程纯领域，零 Android 依赖。
 */
class RoutePlanner private constructor(
    val graph: NavigationGraph,
    val resolver: NodeNameResolver,
) {

    /** 将 [RouteGoal] 解析为 nodeId（按 nodeId 时仅当节点在导航图内），解析不到返回 null。 */
    fun resolveGoal(goal: RouteGoal): String? =
        when (goal) {
            is RouteGoal.ByNodeId -> goal.nodeId.takeIf { graph.contains(it) }
            is RouteGoal.ByName -> resolver.resolve(goal.name, goal.circuit)
        }

    /** 从导航图内 [startNodeId] 起点规划到 [goal]。 */
    fun plan(startNodeId: String, goal: RouteGoal): RouteResult {
        val startNode = graph.node(startNodeId)
        // Both ends must be anchored because toWaypoint requires a non-null position; an
        // unanchored start is UNKNOWN_START, an unanchored goal is NOT_CONNECTED.
        if (startNode == null || !startNode.anchored) {
            return NoRoute(
                NoRouteReason.UNKNOWN_START,
                "起点 $startNodeId 不在导航图或无锚点",
            )
        }
        val goalId = resolveGoal(goal)
            ?: return NoRoute(NoRouteReason.UNRESOLVED_GOAL, "无法解析终点")
        val goalNode = graph.node(goalId)
        if (goalNode == null || !goalNode.anchored) {
            return NoRoute(NoRouteReason.NOT_CONNECTED, "终点 $goalId 无锚点")
        }
        // Same start and goal give a one-waypoint plan with no legs and length 0, without running
        // the search.
        if (startNodeId == goalId) {
            return RoutePlan(listOf(startNode.toWaypoint()), emptyList(), 0.0)
        }
        val path = shortestPath(startNodeId, goalId)
            ?: return NoRoute(NoRouteReason.NOT_CONNECTED, "起点与终点不连通")
        return buildPlan(path)
    }

    /** 从自由坐标快照 [start] 起点规划到 [goal]；导航图为空时返回 UNKNOWN_START。 */
    fun planFrom(
        start: NavPoint,
        goal: RouteGoal,
        snapThresholdM: Double = 5.0,
    ): RouteResult {
        val snap = graph.snap(start, snapThresholdM)
            ?: return NoRoute(NoRouteReason.UNKNOWN_START, "导航图为空")
        // 自由坐标起点可解析为节点或边上接入点；边上接入取两端点中更优者（取最短）
        val candidates: List<String> = when (val t = snap.target) {
            is SnapTarget.Node -> listOf(t.nodeId)
            is SnapTarget.Edge -> graph.edges.first { it.id == t.edgeId }.let {
                listOf(it.fromId, it.toId)
            }
        }
        var best: RoutePlan? = null
        var firstNoRoute: NoRoute? = null
        // Each candidate is planned on its own; e.g. endpoint A giving 12 m and B giving 9 m
        // yields B's plan. The first failure is kept only to explain why no candidate succeeded.
        for (id in candidates) {
            val r = plan(id, goal)
            when (r) {
                is RoutePlan -> if (best == null || isBetter(r, best)) best = r
                is NoRoute -> if (firstNoRoute == null) firstNoRoute = r
            }
        }
        return best ?: firstNoRoute ?: NoRoute(NoRouteReason.NOT_CONNECTED)
    }

    private fun isBetter(candidate: RoutePlan, current: RoutePlan): Boolean {
        val cmp = candidate.totalLengthM.compareTo(current.totalLengthM)
        if (cmp != 0) return cmp < 0
        // 平局用起点 nodeId 字典序稳定
        return candidate.waypoints.first().nodeId < current.waypoints.first().nodeId
    }

    private fun NavNode.toWaypoint(): RouteWaypoint =
        RouteWaypoint(
            nodeId = id,
            name = name,
            position = checkNotNull(position) { "航点节点无锚点：$id" },
        )

    private fun buildPlan(path: List<String>): RoutePlan {
        val waypoints = path.map { id ->
            val node = graph.node(id) ?: error("路径节点不存在：$id")
            node.toWaypoint()
        }
        val legs = buildList {
            // n path nodes give n-1 legs, each the length of the edge joining path[i] and
            // path[i+1].
            for (i in 0 until path.lastIndex) {
                val edge = edgeBetween(path[i], path[i + 1])
                    ?: error("路径不连续：${path[i]} → ${path[i + 1]}")
                add(edge.lengthM)
            }
        }
        return RoutePlan(
            waypoints = waypoints,
            segmentLengthsM = legs,
            totalLengthM = legs.sum(),
        )
    }

    /** 连接两节点的边（任一方向）；多边时取最短一条，等长取第一条（稳定）。 */
    private fun edgeBetween(a: String, b: String): NavEdge? =
        graph.neighbors(a).filter { e ->
            (e.fromId == a && e.toId == b) || (e.fromId == b && e.toId == a)
        }.minByOrNull { it.lengthM }

    /** Dijkstra 最短路（边权导航距 m）；不可达终点返回 null。返回路径含起点+终点。 */
    private fun shortestPath(startId: String, goalId: String): List<String>? {
        val dist = HashMap<String, Double>()
        val prev = HashMap<String, String?>()
        val done = HashSet<String>()
        // Ordering by distance and then node id makes polling deterministic; stale duplicate
        // entries stay queued and are filtered by done.
        val queue = PriorityQueue<Pair<Double, String>>(compareBy({ it.first }, { it.second }))
        dist[startId] = 0.0
        queue.add(0.0 to startId)

        while (queue.isNotEmpty()) {
            val (d, u) = queue.poll() ?: break
            // A node is final on its first poll, so stopping at the goal is sound and later
            // entries for it are skipped.
            if (!done.add(u)) continue
            if (u == goalId) break
            for (e in graph.neighbors(u)) {
                val v = if (e.fromId == u) e.toId else e.fromId
                if (v in done) continue
                val nd = d + e.lengthM
                val cur = dist[v]
                // The 1e-12 tolerance keeps the first predecessor found when an alternative path
                // is equally long.
                if (cur == null || nd < cur - 1e-12) {
                    dist[v] = nd
                    prev[v] = u
                    queue.add(nd to v)
                }
            }
        }

        // The path is rebuilt by following prev from the goal back to the start, then reversed.
        if (goalId !in dist) return null
        return buildList {
            var cur: String = goalId
            while (true) {
                add(cur)
                if (cur == startId) break
                cur = prev[cur] ?: return null
            }
        }.reversed()
    }

    companion object {
        fun from(graph: NavigationGraph): RoutePlanner =
            RoutePlanner(graph, NodeNameResolver.from(graph))

        fun from(topo: LedgerTopology): RoutePlanner =
            from(NavigationGraph.from(topo))
    }
}
