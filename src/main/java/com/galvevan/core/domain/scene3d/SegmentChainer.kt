/*
 * Joins 3D line segments into polylines by greedy endpoint matching in the horizontal x–z plane,
 * ignoring y. chain filters inputs through isUsableSegment, groups them by trimmed line key, and
 * hands each group to chainGroup. chainGroup owns a per-group used array and mutable point and id
 * lists for the chain being built. extendTail and extendHead each ask bestCandidate for the unused
 * segment end within tolerance that turns least, then splice that segment's points in in the right
 * orientation. Every usable segment is marked used exactly once, so it appears in exactly one
 * output chain.
 */
package com.galvevan.core.domain.scene3d

import kotlin.math.acos
import kotlin.math.hypot

/**
 * Stitches segments into polylines by following geometry.
 *
 * Algorithm per line_key group:
 *   1) Drop segments with fewer than two points, with any vertex closer than the origin
 *      cluster radius to the local origin, or with a planar length below the minimum.
 *   2) Seed a chain with the first unused segment in input order, then repeatedly attach
 *      the unused segment whose endpoint is within the tolerance of the chain's tail
 *      AND whose direction is closest to the chain's forward direction (minimize turning).
 *      On ties, prefer the smaller gap and then the lower segment index.
 *   3) Once the tail is stuck, attachments are tried at the head; if nothing attaches to
 *      either end, start a new chain with the next unused segment.
 *
 * Each resulting chain is identified as `chain:{n}` with [ChainedPolyline.memberIds]
 * listing original segment ids in walk order.
 */
object SegmentChainer {

    /**
     * A single geometric input segment.
     *
     * [id] is the source-segment identifier preserved in [ChainedPolyline.memberIds].
     */
    data class ChainSegmentInput(
        val id: String,
        val lineKey: String?,
        val points: List<SceneSpan3>,
    )

    /**
     * One chained polyline ready for the renderer.
     *
     * @property id Synthetic id (`chain:{n}`), unique within a single chain call only.
     * @property lineKey Trimmed line_key shared by every member, or null for a blank key.
     * @property memberIds Original [ChainSegmentInput.id]s in walk order.
     * @property points Stitched polyline.
     */
    data class ChainedPolyline(
        val id: String,
        val lineKey: String?,
        val memberIds: List<String>,
        val points: List<SceneSpan3>,
    )

    /**
     * Largest horizontal gap, in metres, between a chain end and a segment end that still allows a
     * join; a gap exactly equal to it still joins.
     */
    const val DEFAULT_TOLERANCE_M: Double = 2.0
    /**
     * A vertex whose horizontal distance from (0,0) is below this many metres disqualifies its
     * whole segment.
     */
    const val DEFAULT_ORIGIN_CLUSTER_RADIUS_M: Double = 1000.0
    /**
     * Planar length floor in metres; isUsableSegment keeps a segment whose length equals it.
     */
    const val DEFAULT_MIN_SEGMENT_LENGTH_M: Double = 0.05

    /**
     * Chain candidates by line_key and proximity. Segments with a blank or missing line_key
     * are chained together as one group, but never joined with segments of another group.
     */
    fun chain(
        segments: List<ChainSegmentInput>,
        toleranceM: Double = DEFAULT_TOLERANCE_M,
        originClusterRadiusM: Double = DEFAULT_ORIGIN_CLUSTER_RADIUS_M,
        minSegmentLengthM: Double = DEFAULT_MIN_SEGMENT_LENGTH_M,
    ): List<ChainedPolyline> {
        if (segments.isEmpty()) return emptyList()

        // Filter usable segments once up front.
        val usable = segments.filter { s ->
            isUsable(s, originClusterRadiusM, minSegmentLengthM)
        }
        if (usable.isEmpty()) return emptyList()

        // groupBy keeps groups in the order of their first usable segment, so output order follows
        // input order. Null and blank keys share the sentinel group.
        val byGroup = usable.groupBy { normalizeLineKey(it.lineKey) }
        val result = ArrayList<ChainedPolyline>()
        for ((groupKey, groupSegments) in byGroup) {
            val chains = chainGroup(groupSegments, toleranceM)
            // The sentinel is mapped back to null so callers never see it.
            val actualKey = if (groupKey == NOLINE_GROUP) null else groupKey
            for (c in chains) {
                // result.size counts chains across all groups, so ids run chain:0, chain:1 and so
                // on through the whole result rather than restarting per group.
                result += ChainedPolyline(
                    id = "chain:${result.size}",
                    lineKey = actualKey,
                    memberIds = c.memberIds,
                    points = c.points,
                )
            }
        }
        return result
    }

    private data class Chain(val memberIds: List<String>, val points: List<SceneSpan3>)

    private fun chainGroup(
        group: List<ChainSegmentInput>,
        toleranceM: Double,
    ): List<Chain> {
        val n = group.size
        /**
         * used[i] marks group[i] as already placed in some chain. Both extend functions and
         * bestCandidate read or write it, so a segment is never placed twice.
         */
        val used = BooleanArray(n)
        val chains = ArrayList<Chain>()

        /**
         * Each pass builds one chain and the loop stops when no unused index remains.
         */
        while (true) {
            // Seed: first unused index in input order.
            val seed = (0 until n).firstOrNull { !used[it] } ?: break
            used[seed] = true

            // Copied into a new ArrayList because the extend functions mutate it in place; the
            // input segment's list is left untouched.
            val points = ArrayList(group[seed].points)
            val memberIds = ArrayList<String>().apply { add(group[seed].id) }

            // Extend the tail, otherwise the head, until neither end attaches.
            while (true) {
                // With short-circuit order, the head is only tried when the tail finds nothing,
                // and after any successful attach the tail is tried first again. The loop ends
                // because every success marks one more segment used.
                if (!extendTail(group, used, toleranceM, points, memberIds) &&
                    !extendHead(group, used, toleranceM, points, memberIds)) {
                    break
                }
            }

            chains += Chain(memberIds = memberIds, points = points)
        }
        return chains
    }

    /** Try attaching a segment to the tail of [points]. Returns true if an attachment happened. */
    private fun extendTail(
        group: List<ChainSegmentInput>,
        used: BooleanArray,
        toleranceM: Double,
        points: MutableList<SceneSpan3>,
        memberIds: MutableList<String>,
    ): Boolean {
        val end = points.last()
        // Direction of the last span; zero for a single-point chain.
        val dir = horizontalUnit(if (points.size >= 2) points[points.size - 2] else end, end)
        val candidate = bestCandidate(group, used, toleranceM, end, dir) ?: return false
        val segIndex = candidate.segment
        val segPoints = group[segIndex].points
        // With endIndex 0 the segment's first point is the tie point and is skipped, so the
        // chain's own end vertex stays. For example, end (5,0) and segment [(5.5,0),(8,0)] appends
        // only (8,0). Otherwise the segment is walked backwards, skipping its last point.
        if (candidate.endIndex == 0) {
            for (i in 1 until segPoints.size) points.add(segPoints[i])
        } else {
            for (i in segPoints.size - 2 downTo 0) points.add(segPoints[i])
        }
        used[segIndex] = true
        memberIds.add(group[segIndex].id)
        return true
    }

    /** Try attaching a segment to the head of [points]. Returns true if an attachment happened. */
    private fun extendHead(
        group: List<ChainSegmentInput>,
        used: BooleanArray,
        toleranceM: Double,
        points: MutableList<SceneSpan3>,
        memberIds: MutableList<String>,
    ): Boolean {
        val head = points.first()
        // Direction of the first span pointing outward from the head; zero for a single-point chain.
        val dir = horizontalUnit(if (points.size >= 2) points[1] else head, head)
        val candidate = bestCandidate(group, used, toleranceM, head, dir) ?: return false
        val segIndex = candidate.segment
        val segPoints = group[segIndex].points
        val prefix = ArrayList<SceneSpan3>(segPoints.size)
        // The prefix is ordered so the segment's tie point lands directly before the old head.
        // Unlike extendTail, every point of the segment is kept.
        if (candidate.endIndex == 0) {
            for (i in segPoints.size - 1 downTo 0) prefix += segPoints[i]
        } else {
            for (i in 0 until segPoints.size) prefix += segPoints[i]
        }
        points.addAll(0, prefix)
        used[segIndex] = true
        // Inserted at the front so memberIds stay in walk order from head to tail.
        memberIds.add(0, group[segIndex].id)
        return true
    }

    /**
     * @property segment Index into the group's input list.
     * @property endIndex 0 = attach by the segment's first point; otherwise its last point.
     */
    private data class Candidate(
        val angle: Double,
        val distance: Double,
        val segment: Int,
        val endIndex: Int,
    ) : Comparable<Candidate> {
        /**
         * Ordering is lexicographic. The smaller turning angle wins, then the smaller gap, then
         * the lower group index, then endIndex 0 over the last point.
         */
        override fun compareTo(other: Candidate): Int {
            val ang = angle.compareTo(other.angle)
            if (ang != 0) return ang
            val dist = distance.compareTo(other.distance)
            if (dist != 0) return dist
            val seg = segment.compareTo(other.segment)
            if (seg != 0) return seg
            return endIndex.compareTo(other.endIndex)
        }
    }

    private fun bestCandidate(
        group: List<ChainSegmentInput>,
        used: BooleanArray,
        toleranceM: Double,
        end: SceneSpan3,
        dir: Pair<Double, Double>,
    ): Candidate? {
        var best: Candidate? = null
        for (i in group.indices) {
            if (used[i]) continue
            val seg = group[i].points
            // Two candidate endpoints exist per segment (attach by first pt or last pt).
            for (endIdx in intArrayOf(0, seg.size - 1)) {
                val pt = seg[endIdx]
                val d = hypot(pt.x - end.x, pt.z - end.z)
                // Only the x and z distance counts, so a difference in y never prevents a join.
                if (d > toleranceM) continue

                // Candidate direction is measured from the tie point toward the segment's
                // opposite endpoint.
                val attachDir = horizontalUnit(pt, seg[seg.size - 1 - endIdx])
                // Angle in [0, π]: 0 = same direction (best for preserving the chain's line),
                // π = U-turn. Degenerate (zero-length) directions get π/2.
                val dot = (dir.first * attachDir.first + dir.second * attachDir.second)
                    .coerceIn(-1.0, 1.0)
                // Clamping keeps rounding from pushing dot outside acos's domain. A zero
                // direction, such as a segment whose endpoints coincide, ranks behind any turn
                // under 90° and ahead of sharper ones.
                val angle = if (dir == ZERO_DIR || attachDir == ZERO_DIR) Math.PI / 2
                            else acos(dot)
                val candidate = Candidate(angle, d, i, endIdx)
                // Every in-range end of every unused segment is compared under a total order, so
                // the winner does not depend on scan order.
                if (best == null || candidate < best) best = candidate
            }
        }
        return best
    }

    private fun isUsable(s: ChainSegmentInput, originRadiusM: Double, minLengthM: Double): Boolean =
        isUsableSegment(s.points, originRadiusM, minLengthM)

    /**
     * True if [points] is a valid input for chaining:
     * - at least two vertices;
     * - every vertex is at least [originClusterRadiusM] from the local origin (horizontal
     *   distance);
     * - planar polyline length is at least [minSegmentLengthM].
     *
     * @param points Local-metre vertices.
     * @param originClusterRadiusM Minimum horizontal distance from `(0,0)` for every vertex.
     * @param minSegmentLengthM Minimum planar polyline length.
     */
    fun isUsableSegment(
        points: List<SceneSpan3>,
        originClusterRadiusM: Double = DEFAULT_ORIGIN_CLUSTER_RADIUS_M,
        minSegmentLengthM: Double = DEFAULT_MIN_SEGMENT_LENGTH_M,
    ): Boolean {
        if (points.size < 2) return false
        // Uses strict less-than, so with the default 1000 m radius a vertex at 999.9 m rejects the
        // segment while one at exactly 1000 m does not.
        if (points.any { hypot(it.x, it.z) < originClusterRadiusM }) return false
        // The length from planarLengthM is compared with >=, so a segment exactly at the minimum
        // is kept.
        return planarLengthM(points) >= minSegmentLengthM
    }

    private fun normalizeLineKey(lineKey: String?): String =
        lineKey?.trim()?.takeIf { it.isNotEmpty() } ?: NOLINE_GROUP

    private fun horizontalUnit(a: SceneSpan3, b: SceneSpan3): Pair<Double, Double> {
        val dx = b.x - a.x
        val dz = b.z - a.z
        val len = hypot(dx, dz)
        // Spans shorter than 1e-9 m horizontally, including purely vertical ones, return ZERO_DIR,
        // which bestCandidate detects by equality.
        if (len < 1e-9) return ZERO_DIR
        return Pair(dx / len, dz / len)
    }

    /**
     * Compared structurally with ==, so any Pair(0.0, 0.0) matches it.
     */
    private val ZERO_DIR = Pair(0.0, 0.0)
    /**
     * Grouping key used for null or blank line keys; chain turns it back into null.
     */
    private const val NOLINE_GROUP = "\u0000NOLINE"
}
