/*
 * Chains render segments into polylines, one circuit at a time, by merging nearby endpoints into
 * shared nodes. assemble visits circuits in the order they first appear and delegates each one to
 * assembleForCircuit. That method builds the node list, each segment's endpoint indices and a node
 * adjacency, then greedily extends each chain in both directions. Every segment lands in exactly
 * one polyline.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint
import kotlin.math.hypot

object TopologyPolylineAssembler {
    /**
     * Orders segments into polylines, grouped by [RenderSegment.circuit] in first-seen order.
     *
     * Vertices within the join tolerance collapse to one node. Each segment is an edge between its
     * `from` and `to` nodes; each chain walked from an unused seed segment becomes one [TopologyPolyline].
     *
     * @param segments the segments to chain.
     * @param joinToleranceM horizontal radius (m) within which two endpoints count as the same vertex.
     */
    fun assemble(
        segments: List<RenderSegment>,
        joinToleranceM: Double = JOIN_TOLERANCE_M,
    ): List<TopologyPolyline> {
        if (segments.isEmpty()) return emptyList()
        val results = mutableListOf<TopologyPolyline>()
        val visitedCircuits = mutableSetOf<String>()
        for (segment in segments) {
            // Set.add returns false for a repeat, so each circuit is assembled only once, even
            // though assembleForCircuit rescans the whole list.
            if (visitedCircuits.add(segment.circuit)) {
                results += assembleForCircuit(segment.circuit, segments, joinToleranceM)
            }
        }
        return results
    }

    /** Orders one circuit's segments into polylines. */
    fun assembleForCircuit(
        circuit: String,
        segments: List<RenderSegment>,
        joinToleranceM: Double = JOIN_TOLERANCE_M,
    ): List<TopologyPolyline> {
        // Filtering keeps input order, which fixes both the node numbering and which segment seeds
        // each chain.
        val roomSegments = segments.filter { it.circuit == circuit }
        if (roomSegments.isEmpty()) return emptyList()

        // A non-positive or NaN tolerance becomes 0, which switches matching to exact coordinate
        // equality.
        val radius = if (joinToleranceM > 0.0) joinToleranceM else 0.0
        val nodes = mutableListOf<ScenePoint>()

        fun vertexOf(point: ScenePoint): Int {
            val hit =
                nodes.indexOfFirst {
                    // Distance ignores y, so endpoints stacked vertically at the same x and z
                    // merge; the first stored node within the radius wins, not the nearest one.
                    val d = hypot(it.x - point.x, it.z - point.z)
                    if (radius > 0.0) d < radius else d == 0.0
                }
            if (hit >= 0) return hit
            nodes += point
            return nodes.size - 1
        }

        // Map each segment to [fromVertex, toVertex] node indices.
        val fromVertex = IntArray(roomSegments.size)
        val toVertex = IntArray(roomSegments.size)
        val segmentIds = ArrayList<String>(roomSegments.size)
        for (i in roomSegments.indices) {
            fromVertex[i] = vertexOf(roomSegments[i].from)
            toVertex[i] = vertexOf(roomSegments[i].to)
            segmentIds += roomSegments[i].id
        }

        // Adjacency: node -> incident segment indices.
        val adjacency = Array(nodes.size) { mutableListOf<Int>() }
        for (i in roomSegments.indices) {
            adjacency[fromVertex[i]] += i
            // A zero-length segment whose ends collapsed into one node is listed only once at that
            // node.
            if (toVertex[i] != fromVertex[i]) adjacency[toVertex[i]] += i
        }

        val used = BooleanArray(roomSegments.size)
        val polylines = mutableListOf<TopologyPolyline>()
        for (seed in roomSegments.indices) {
            if (used[seed]) continue
            // Walk a chain from this seed edge, expanding both ends.
            used[seed] = true
            val chain = ArrayDeque<Int>() // node indices in chain order
            chain.addLast(fromVertex[seed])
            chain.addLast(toVertex[seed])
            val ids = mutableListOf(segmentIds[seed])

            // Extend from the tail (toVertex tip).
            var tail = toVertex[seed]
            while (true) {
                // Greedy: at a junction the lowest-index unused segment is taken, and the others
                // are left to seed later chains, so branches become separate polylines.
                val next = adjacency[tail].firstOrNull { !used[it] } ?: break
                used[next] = true
                // Segments may point either way, and the walk leaves through whichever end is not
                // the current tip; for example, reaching node 3 via a segment stored as 5->3 moves
                // on to 5.
                val otherEnd = if (fromVertex[next] == tail) toVertex[next] else fromVertex[next]
                tail = otherEnd
                chain.addLast(otherEnd)
                ids += segmentIds[next]
            }
            // Extend from the head (fromVertex tip).
            var head = fromVertex[seed]
            while (true) {
                val prev = adjacency[head].firstOrNull { !used[it] } ?: break
                used[prev] = true
                val otherEnd = if (fromVertex[prev] == head) toVertex[prev] else fromVertex[prev]
                head = otherEnd
                chain.addFirst(otherEnd)
                // Prepending keeps ids aligned with chain, so ids[k] joins points k and k+1.
                ids.add(0, segmentIds[prev])
            }

            // A closed loop repeats its start node at the end: a triangle of segments 0->1, 1->2
            // and 2->0 yields the points 0, 1, 2, 0.
            polylines +=
                TopologyPolyline(
                    circuit = circuit,
                    segmentIds = ids.toList(),
                    points = chain.map { nodes[it] },
                )
        }
        return polylines
    }

    /** Default radius (m) within which two endpoints count as the same vertex. */
    const val JOIN_TOLERANCE_M: Double = 1e-6
}
