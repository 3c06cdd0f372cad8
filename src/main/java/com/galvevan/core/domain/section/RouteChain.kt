/*
 * Finds an ordered chain of spans that join end to end, either the longest chain or the one
 * passing the most nodes. Both public searches build a SnappedGraph, which groups span endpoints
 * into clusters by plan distance, and hand it to search. search walks every simple path by
 * depth-first search and returns span indexes, and orient then fixes the route's direction by its
 * names. nodesCovered and minDistanceToTrack score a route by the nodes lying near its spans, and
 * snapGapsM measures the joins afterwards.
 */
package com.galvevan.core.domain.section

import kotlin.math.hypot
import kotlin.math.max
import kotlinx.serialization.Serializable

/**
 * Arranges surveyed [SectionSpan]s into the longest topological chain: a route of spans connected
 * end to end through a snap graph, rather than a plain length-sorted list.
 *
 * Adjacency is derived from the SPATIAL snap graph: span endpoints are bridged when they lie within
 * [DEFAULT_TOLERANCE_M] (or the caller's tolerance) of each other in plan distance.
 *
 * The search is [search]: explore every simple path of the snap graph from every cluster and keep the
 * best one by a primary score, then total plan length, then a stable name key.
 */
object RouteChain {
    /** Result of the chain: the ordered route plus the plan snap gaps between entries. */
    @Serializable
    data class RouteChainResult(
        val spans: List<SectionSpan>,
        /** Plan gaps between consecutive [spans] (metres). */
        val snapGapsM: List<Double> = emptyList(),
    )

    /** Default snap tolerance in **plan distance** (metres) for joining one span's endpoint to another's. */
    const val DEFAULT_TOLERANCE_M: Double = 2.0

    /** Default corridor (metres) within which a node counts as lying on a span. */
    const val DEFAULT_NODE_CORRIDOR_M: Double = 5.0

    /** The longest chain of spans (by span count, then plan length) through the snap graph. */
    fun findLongestRoute(
        spans: List<SectionSpan>,
        toleranceM: Double = DEFAULT_TOLERANCE_M,
    ): List<SectionSpan> = findLongestRouteDetailed(spans, toleranceM).spans

    /** Like [findLongestRoute] but also returns the plan gaps between consecutive route spans. */
    fun findLongestRouteDetailed(
        spans: List<SectionSpan>,
        toleranceM: Double = DEFAULT_TOLERANCE_M,
    ): RouteChainResult {
        // With no spans there is no graph to build, so the result is an empty route with no gaps.
        if (spans.isEmpty()) return RouteChainResult(emptyList())
        // Every span may take part, so the graph holds all indexes.
        val graph = SnappedGraph(spans, indices = spans.indices.toList(), toleranceM = toleranceM)
        // A path's score is its span count, so a chain of 3 short spans beats 2 long ones, and
        // plan length only settles equal counts; orient then makes the direction reproducible.
        val routeIdx = orient(spans, search(
            spans, graph, primaryOf = { it.size }, lengthDescending = true))
        // Indexes returned by search refer to the caller's list, so they map straight back to
        // spans.
        val route = routeIdx.map { spans[it] }
        return RouteChainResult(route, snapGapsM(route))
    }

    /** Plan endpoint gaps (m) between consecutive [route] spans, using each adjacent pair's nearest
     *  start/end pair. Snap tolerance is not subtracted; jumps are reported as-is. */
    fun snapGapsM(route: List<SectionSpan>): List<Double> = List(max(route.size - 1, 0)) { i ->
        val aEnds = listOfNotNull(route[i].startPoint, route[i].endPoint)
        // Each pair of neighbours has up to four start/end combinations, and the smallest distance
        // among them is the gap, whatever way each span points.
        val bEnds = listOfNotNull(route[i + 1].startPoint, route[i + 1].endPoint)
        // The gap starts at infinity so that any measured distance replaces it.
        var gap = Double.POSITIVE_INFINITY
        for (a in aEnds) {
            for (b in bEnds) {
                val d = a.distanceTo(b)
                if (d < gap) gap = d
            }
        }
        // If either span has no endpoints the loops never run, and the gap is reported as 0.0
        // rather than infinity.
        if (gap.isInfinite() || gap.isNaN()) 0.0 else gap
    }

    /** The node-filtered route: keeps only spans with at least one of [nodes] within [nodeCorridorM],
     *  then picks the snap-graph path covering the most nodes (then the longest plan length).
     *  Empty if no node falls near any span. */
    fun findNodeRichRoute(
        segments: List<SectionSpan>,
        nodes: List<SectionNodeSource>,
        nodeCorridorM: Double = DEFAULT_NODE_CORRIDOR_M,
        toleranceM: Double = DEFAULT_TOLERANCE_M,
    ): List<SectionSpan> {
        // Nothing can be chosen without segments, whatever nodes are given.
        if (segments.isEmpty()) return emptyList()
        // A segment stays only if some node lies within the corridor of its polyline, so segments
        // far from every node never enter the graph.
        val relevantSegmentIndexes = segments.indices.filter { segmentIndex ->
            nodes.any { node -> minDistanceToTrack(node.plan, segments[segmentIndex]) <= nodeCorridorM }
        }
        // If no node is near any segment, the result is empty rather than a fallback to the
        // longest route.
        if (relevantSegmentIndexes.isEmpty()) return emptyList()
        // The graph holds only the kept segments, but it still uses their indexes in the full
        // segments list, which search and orient rely on.
        val graph = SnappedGraph(segments, indices = relevantSegmentIndexes, toleranceM = toleranceM)
        // Node coverage is scored for every prefix that search visits, so the route with the most
        // nodes wins and plan length only settles ties.
        val chosen = search(
            segments,
            graph,
            primaryOf = { routeIndexes -> nodesCovered(segments, routeIndexes, nodes, nodeCorridorM) },
            lengthDescending = true,
        )
        // Node coverage does not depend on direction, so orient decides the direction by name
        // alone.
        return orient(segments, chosen).map { segments[it] }
    }

    /** How many of [nodes] sit within [corridorM] of any span on [route] — the chain's choice criterion. */
    private fun nodesCovered(
        segments: List<SectionSpan>,
        route: List<Int>,
        nodes: List<SectionNodeSource>,
        corridorM: Double,
    ): Int = nodes.count { node ->
        route.any { segmentIndex -> minDistanceToTrack(node.plan, segments[segmentIndex]) <= corridorM }
    }

    /**
     * Returns the shortest plan distance from p to the span's polyline, infinite when it has no
     * points, so such a span never counts as near.
     */
    private fun minDistanceToTrack(p: PlanPoint2, span: SectionSpan): Double {
        val polylineM = span.polylineM
        if (polylineM.isEmpty()) return Double.POSITIVE_INFINITY
        if (polylineM.size == 1) return p.distanceTo(polylineM[0])
        var best = Double.POSITIVE_INFINITY
        // Each pass measures distance to one straight piece between consecutive points.
        for (i in 0 until polylineM.lastIndex) {
            val a = polylineM[i]
            val b = polylineM[i + 1]
            val vx = b.xM - a.xM
            val vy = b.yM - a.yM
            val len2 = vx * vx + vy * vy
            // t is p's projection along a→b as a fraction: with a=(0,0), b=(10,0) and p=(4,3),
            // len2=100 and t=0.4. A piece of zero length uses t=0 so the division never happens.
            val t = if (len2 <= 0.0) 0.0 else ((p.xM - a.xM) * vx + (p.yM - a.yM) * vy) / len2
            // Clamping keeps the closest point on the piece: p=(12,0) gives t=1.2, clamped to 1,
            // so the distance is 2 to b.
            val tc = t.coerceIn(0.0, 1.0)
            val dist = hypot((a.xM + vx * tc) - p.xM, (a.yM + vy * tc) - p.yM)
            if (dist < best) best = dist
        }
        return best
    }

    /**
     * Exhaustive simple-path search over the snap graph.
     *
     * Starts a depth-first walk from every cluster, never reusing a span on one path. A path beats the
     * current best if its [primaryOf] score is higher; on an equal score, an equal plan length falls back
     * to the smaller name key, otherwise the longer (or, without [lengthDescending], shorter) path wins.
     */
    private fun search(
        spans: List<SectionSpan>,
        graph: SnappedGraph,
        primaryOf: (List<Int>) -> Int,
        lengthDescending: Boolean,
    ): List<Int> {
        // The sentinel values mean the first non-empty path always wins, because any score beats
        // Int.MIN_VALUE.
        var bestRoute = emptyList<Int>()
        var bestPrimary = Int.MIN_VALUE
        var bestLength = 0.0
        var bestKey = "~"
        // path and visited are shared by the whole recursion and are undone after each branch, so
        // one path exists at a time.
        val path = ArrayList<Int>()
        val visited = HashSet<Int>()
        fun dfs(cluster: Int, length: Double) {
            // Every prefix is judged, not only paths that cannot go further, so a shorter path can
            // win when the score rewards it.
            if (path.isNotEmpty()) {
                val p = primaryOf(path)
                val better = when {
                    p != bestPrimary -> p > bestPrimary
                    // Equal score and equal length fall back to the name key, so the same input
                    // gives the same route whatever order the paths are found in.
                    length == bestLength -> keyOf(spans, path) < bestKey
                    lengthDescending -> length > bestLength
                    else -> length < bestLength
                }
                // The path is copied because path keeps changing after this point.
                if (better) { bestPrimary = p; bestLength = length; bestKey = keyOf(spans, path); bestRoute = ArrayList(path) }
            }
            for (i in graph.segmentsAt(cluster)) {
                // visited.add returns false for a span already on the path, which keeps each path
                // simple.
                if (visited.add(i)) {
                    val next = graph.nextCluster(i, cluster)
                    // A span without both clusters cannot be crossed; its mark is removed so it
                    // leaves no trace.
                    if (next == null) { visited.remove(i); continue }
                    path.add(i)
                    // The walk continues from the span's far cluster, or from the same cluster for
                    // a span whose two ends snapped together.
                    dfs(next, length + spans[i].planLengthM)
                    path.removeAt(path.lastIndex)
                    visited.remove(i)
                }
            }
        }
        // Every cluster is a start, so each path is found from both ends; keyOf keeps the key the
        // same for both directions.
        for (c in graph.clusters) dfs(c, 0.0)
        return bestRoute
    }

    /** Picks the direction of the route whose joined span names sort first. */
    private fun orient(spans: List<SectionSpan>, indices: List<Int>): List<Int> {
        if (indices.isEmpty()) return emptyList()
        // Names are joined with commas, so spans named B then A read "B,A" forwards and "A,B"
        // backwards, and the reversed order is returned.
        val fwd = indices.joinToString(",") { spans[it].name }
        val rev = indices.asReversed().joinToString(",") { spans[it].name }
        return if (fwd <= rev) indices else indices.asReversed()
    }

    /** Stable serialization of a route for tiebreaking (direction-canonical: min of the two reads). */
    private fun keyOf(spans: List<SectionSpan>, idx: List<Int>): String {
        // search only calls this with a non-empty path.
        if (idx.isEmpty()) return ""
        val fwd = idx.joinToString(",") { spans[it].name }
        val rev = idx.asReversed().joinToString(",") { spans[it].name }
        // Taking the smaller of the two readings gives a path and its reverse the same key.
        return if (fwd <= rev) fwd else rev
    }

    /**
     * An undirected multigraph of spans whose endpoint clusters are bridged when two endpoints are
     * within the given tolerance in plan distance ([PlanPoint2.distanceTo]).
     *
     * Snaps with a union-find over ALL endpoint pairs (transitive clusters), not a first-found
     * single-pass match, so coincident endpoints all land in the same cluster.
     */
    private class SnappedGraph(
        private val spans: List<SectionSpan>,
        indices: List<Int>,
        toleranceM: Double,
    ) {
        /**
         * Sorted cluster roots that have at least one span, giving search a fixed order of starts.
         */
        val clusters: List<Int>
        /**
         * Indexed by span index; -1 marks a span that is not in the graph or has a missing
         * endpoint.
         */
        private val startCluster = IntArray(spans.size) { -1 }
        private val endCluster = IntArray(spans.size) { -1 }
        private val adjacency = HashMap<Int, MutableList<Int>>()

        init {
            // Slot 2k holds the start and 2k+1 the end of indices[k]; this array is the union-find
            // parent table, so each slot starts as its own root.
            val endpoints = IntArray(indices.size * 2) { it }
            val endpointPoints = arrayOfNulls<PlanPoint2>(endpoints.size)
            for (position in indices.indices) {
                val span = spans[indices[position]]
                endpointPoints[position * 2] = span.startPoint
                endpointPoints[position * 2 + 1] = span.endPoint
            }
            // All pairs are compared, so chains of close endpoints join even when the ends of the
            // chain are beyond tolerance.
            for (left in endpoints.indices) {
                val a = endpointPoints[left] ?: continue
                for (right in left + 1 until endpoints.size) {
                    val b = endpointPoints[right] ?: continue
                    if (a.distanceTo(b) <= toleranceM) union(endpoints, left, right)
                }
            }
            for ((position, i) in indices.withIndex()) {
                // A span missing either endpoint is left out of adjacency and keeps -1 in both
                // clusters.
                if (endpointPoints[position * 2] == null || endpointPoints[position * 2 + 1] == null) continue
                val sc = find(endpoints, position * 2)
                val ec = find(endpoints, position * 2 + 1)
                startCluster[i] = sc; endCluster[i] = ec
                adjacency.getOrPut(sc) { ArrayList() }.add(i)
                // A span whose two ends share a cluster is listed there once, so it is not offered
                // twice.
                if (ec != sc) adjacency.getOrPut(ec) { ArrayList() }.add(i)
            }
            // Sort each cluster's spans by name so the search order is deterministic.
            for (k in adjacency) if (k.value.size > 1) k.value.sortBy { spans[it].name }
            // Cluster ids are endpoint slot numbers, which stay in order because union keeps the
            // smaller root.
            clusters = adjacency.keys.sorted()
        }

        private fun find(parent: IntArray, index: Int): Int {
            var root = index
            // The first loop finds the root, and the second points every slot on the way straight
            // at it, so later lookups are shorter.
            while (parent[root] != root) root = parent[root]
            var cursor = index
            while (parent[cursor] != cursor) {
                val next = parent[cursor]
                parent[cursor] = root
                cursor = next
            }
            return root
        }

        private fun union(parent: IntArray, a: Int, b: Int) {
            val rootA = find(parent, a)
            val rootB = find(parent, b)
            if (rootA == rootB) return
            // The lower index becomes the root, so a cluster's id is its smallest slot, and the
            // result does not depend on the order of unions.
            if (rootA < rootB) parent[rootB] = rootA else parent[rootA] = rootB
        }

        /**
         * A cluster with no spans yields an empty list, so the walk simply stops there.
         */
        fun segmentsAt(cluster: Int): List<Int> = adjacency[cluster] ?: emptyList()
        fun nextCluster(segIdx: Int, cluster: Int): Int? {
            val sc = startCluster[segIdx]; val ec = endCluster[segIdx]
            if (sc == -1 || ec == -1) return null
            // A cluster that is neither end of the span gives null, which search treats as a span
            // it cannot cross.
            return when (cluster) { sc -> ec; ec -> sc; else -> null }
        }
    }
}
