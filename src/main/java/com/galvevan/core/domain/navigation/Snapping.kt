/*
 * Snaps a raw footprint point onto the navigation graph by building one candidate for each node
 * that has a position and one for each edge, then keeping the nearest. A node candidate uses the
 * node's own position. An edge candidate uses the foot of the perpendicular, clamped onto the
 * segment. Equal distances are settled by rank, with nodes at 0 ahead of edges at 1, and then by
 * the smaller id. The threshold is only validated and carried into each result; it never filters
 * candidates.
 */
package com.galvevan.core.domain.navigation

import kotlin.math.hypot

/** 默认 5 米吸附阈值。 */
const val DEFAULT_SNAP_THRESHOLD_M: Double = 5.0

/**
 * 把足迹点吸附到最近的节点或边（纯函数）。
 *
 * 候选集 = 所有有位置的节点（用节点自身位置） ∪ 所有边（取垂足投影点）。取**最近**一个：
 * 距离相同时按 节点优先于边 → 较小 id 打破平局，保证确定性。
 *
 * @param position 待吸附的原始足迹点
 * @param thresholdM 吸附阈值（米），随结果一并带出；必须 ≥ 0
 * @return 距离最近的候选的吸附结果；没有任何候选时为 null。
 *         无位置节点不纳入候选。
 */
fun NavigationGraph.snap(
    position: NavPoint,
    thresholdM: Double = DEFAULT_SNAP_THRESHOLD_M,
): SnapResult? {
    require(thresholdM >= 0) { "吸附阈值不能为负：$thresholdM" }
    val candidates = ArrayList<SnapCandidate>()

    for (node in nodes) {
        // 无位置节点无法吸附（跳过，不纳入候选）
        val p = node.position ?: continue
        val d = hypot(p.xM - position.xM, p.zM - position.zM)
        candidates += SnapCandidate(
            distance = d,
            rank = 0,
            id = node.id,
            result = SnapResult(point = p, target = SnapTarget.Node(node.id), lateralOffsetM = d, thresholdM = thresholdM),
        )
    }

    for (edge in edges) {
        val from = edge.from
        val fromX = from.xM
        val fromZ = from.zM
        val to = edge.to
        val toX = to.xM
        val toZ = to.zM
        val dx = toX - fromX
        val dz = toZ - fromZ
        // len2 is the squared edge length, and t is the dot product of (position − from) with the
        // edge direction divided by len2, clamped to [0, 1]. For example, with an edge from (0,0)
        // to (10,0) and a point at (15,3), t is 1.5 and clamps to 1, so the point snaps to (10,0)
        // at distance 3 and the returned Edge target carries t = 1.
        val len2 = dx * dx + dz * dz
        // 零长度边退化为端点；否则取垂足投影并收敛到线段上
        val t = if (len2 <= 0.0) {
            0.0
        } else {
            (((position.xM - fromX) * dx + (position.zM - fromZ) * dz) / len2).coerceIn(0.0, 1.0)
        }
        val px = fromX + t * dx
        val pz = fromZ + t * dz
        val point = NavPoint(px, pz)
        val d = hypot(px - position.xM, pz - position.zM)
        candidates += SnapCandidate(
            distance = d,
            rank = 1,
            id = edge.id,
            result = SnapResult(point = point, target = SnapTarget.Edge(edge.id, t), lateralOffsetM = d, thresholdM = thresholdM),
        )
    }

    // 距离升序 → 节点优先 → 小 id
    return candidates
        .minWithOrNull(compareBy({ it.distance }, { it.rank }, { it.id }))
        ?.result
}
