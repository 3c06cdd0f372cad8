/*
 * Turns a ledger topology into a read-only, render-ready snapshot and answers view queries on it.
 * The companion's from places nodes in scene coordinates and keeps only drawable edges whose two
 * endpoints have positions and which are longer than zero. It checks the segment count against two
 * independent counts, then groups segments and nodes by circuit. Private indexes from segment to
 * component and from segment to endpoint ids are carried into every copy, so filter can slice by
 * circuit or component and association can find unconnected nodes. Hit tests, bounds and the fit
 * transform read only the stored lists.
 */
package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.HubAnchor
import com.galvevan.core.domain.topology.LedgerTopology
import com.galvevan.core.domain.topology.ScenePoint
import com.galvevan.core.domain.topology.computeReliableSegments
import com.galvevan.core.domain.topology.getHubAnchors
import kotlin.math.hypot

/**
 * 渲染契约：UI 只渲染物化好的 [TopologyViewData]。纯值类（仅 JDK/Kotlin）。
 *
 * 构造入口为 [from]（构造器私有）；[filter] 返回新的只读切片。
 *
 * @property segments 可渲染电缆段。
 * @property hubs 枢纽锚点。
 * @property nodes 节点几何/元数据（含 circuit，用于分组）。
 * @property circuits 回路分组摘要（确定顺序）。
 * @property stats 渲染计数。
 */
class TopologyViewData private constructor(
    val segments: List<RenderSegment>,
    val hubs: List<HubAnchor>,
    val nodes: List<RenderNode>,
    val circuits: List<CircuitGroup>,
    val stats: RenderStats,
    // ── 私有派生索引（不外泄）──
    private val componentIndexBySegment: Map<String, Int>,
    private val nodeIdsBySegment: Map<String, Pair<String, String>>,
    private val circuitOrder: List<String>,
    /** 房间折线几何（只读装饰层），默认空。 */
    val roomPolylines: List<RoomPolyline> = emptyList(),
) {
    /** 段端点、枢纽、节点坐标与房间折线的包络；无有限坐标时为 null。 */
    val bounds: ViewBounds? = computeBounds(segments, hubs, nodes, roomPolylines)

    /**
     * Instances can only come from from, filter or withRoomPolylines, which keeps the private
     * indexes in step with the public lists.
     */
    companion object {
        /** 自适应留白默认比例（各边 5%）。 */
        const val DEFAULT_PADDING_RATIO: Double = 0.05

        /** 无组件归属的段在按组件过滤时使用的序号。 */
        private const val NO_COMPONENT = -1

        /** 不超过此长度（米）的段视为零长，不渲染。 */
        private const val ZERO_LENGTH_M = 0.01

        /**
         * 物化入口：由台账拓扑构建渲染数据。**断言**
         * `segments.size == drawableEdgeCount` 与 `== computeReliableSegments(topo).size`。
         */
        fun from(topo: LedgerTopology): TopologyViewData {
            // ── 节点：存 Scene 坐标（Z=-north）──
            val renderNodes = topo.nodes.map { n ->
                RenderNode(
                    id = n.id,
                    name = n.name,
                    aliases = n.aliases,
                    position = n.anchor?.let { ScenePoint(it.east, northToZ(it.north)) },
                    circuit = n.circuit,
                )
            }
            // Nodes without an anchor map to a null position, so every edge that touches them is
            // skipped below.
            val nodeById = renderNodes.associate { it.id to it.position }

            // ── 组件归属：(回路, nodeId) → 组件序号 ──
            val compIndexByCircuitNode = LinkedHashMap<Pair<String?, String>, Int>()
            // The key includes the circuit, so one node id can belong to different components in
            // different circuits; a later component listing the same pair overwrites the earlier
            // index.
            topo.components.forEachIndexed { idx, c ->
                c.nodeIds.forEach { nid -> compIndexByCircuitNode[c.circuit to nid] = idx }
            }

            // ── 段：仅 drawable ∩ 有效两端坐标 ∩ 非零长 ──
            val segs = ArrayList<RenderSegment>()
            val nodeIdsMap = LinkedHashMap<String, Pair<String, String>>()
            val compMap = LinkedHashMap<String, Int>()
            for (e in topo.edges) {
                if (!e.drawable) continue
                // An endpoint id that is missing from the node list, or that has no position,
                // skips the edge instead of failing.
                val fromPos = nodeById[e.fromId] ?: continue // 脏数据安全网
                val toPos = nodeById[e.toId] ?: continue
                // Length is planar, on x and z only. Endpoints (0,0) and (3,4) give 5.0 m, while
                // anything of 0.01 m or less is dropped.
                val len = hypot(fromPos.x - toPos.x, fromPos.z - toPos.z)
                if (len <= ZERO_LENGTH_M) continue
                segs += RenderSegment(e.id, e.circuit, fromPos, toPos, len, e.cableModel, e.remark, e.recordIds)
                nodeIdsMap[e.id] = e.fromId to e.toId
                // The component is looked up through the from endpoint and the edge's own circuit.
                // A segment with no match gets no entry and is treated as NO_COMPONENT by filter.
                compIndexByCircuitNode[e.circuit to e.fromId]?.let { compMap[e.id] = it }
            }

            // ── 恒等不变量校验 ──
            val reliable = computeReliableSegments(topo)
            // Both checks throw IllegalArgumentException, so a topology whose drawable edges lose
            // endpoints or collapse to zero length cannot be built at all.
            require(segs.size == reliable.size) {
                "渲染段数(${segs.size})与可靠段数(${reliable.size})不一致"
            }
            require(segs.size == topo.stats.drawableEdgeCount) {
                "渲染段数(${segs.size})与 §3.6 drawableEdgeCount(${topo.stats.drawableEdgeCount}) 不一致"
            }

            // ── 枢纽 ──
            val hubList = getHubAnchors(topo)

            // ── 回路分组 ──
            val circuitKeys = orderedCircuitKeys(topo.circuits, segs, renderNodes)
            // Keys with neither segments nor nodes produce no group, but they stay in
            // circuitOrder.
            val groups = buildCircuitGroups(circuitKeys, segs, renderNodes)

            return TopologyViewData(
                segments = segs,
                hubs = hubList,
                nodes = renderNodes,
                circuits = groups,
                stats = RenderStats(
                    segmentCount = segs.size,
                    hubCount = hubList.size,
                    nodeCount = renderNodes.size,
                    circuitCount = groups.size,
                ),
                componentIndexBySegment = compMap,
                nodeIdsBySegment = nodeIdsMap,
                circuitOrder = circuitKeys,
            )
        }

        /** 回路 key 确定顺序：topo.circuits 为基线，再并入段/节点中出现的（null 即「无回路」）。 */
        private fun orderedCircuitKeys(
            base: List<String>,
            segments: List<RenderSegment>,
            nodes: List<RenderNode>,
        ): List<String> {
            // The linked set drops duplicates and keeps first-seen order, so baseline circuits
            // come first and a null key sits where it is first met.
            val seen = LinkedHashSet<String>()
            seen += base
            segments.forEach { seen += it.circuit }
            nodes.forEach { seen += it.circuit }
            return seen.toList()
        }

        // For each key in order, this collects the ids of segments and nodes whose circuit equals
        // it. A null key gathers the items with no circuit, and a key that matches nothing yields
        // no group.
        private fun buildCircuitGroups(
            keys: List<String>,
            segments: List<RenderSegment>,
            nodes: List<RenderNode>,
        ): List<CircuitGroup> = keys.mapNotNull { k ->
            val segIds = segments.filter { it.circuit == k }.map { it.id }
            val nodeIds = nodes.filter { it.circuit == k }.map { it.id }
            if (segIds.isEmpty() && nodeIds.isEmpty()) null
            else CircuitGroup(circuit = k, segmentIds = segIds, nodeIds = nodeIds)
        }

        private fun computeBounds(
            segments: List<RenderSegment>,
            hubs: List<HubAnchor>,
            nodes: List<RenderNode>,
            roomPolylines: List<RoomPolyline>,
        ): ViewBounds? {
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY
            var minZ = Double.POSITIVE_INFINITY
            var maxZ = Double.NEGATIVE_INFINITY
            // any stays false until a finite pair is seen, which is what turns an empty or
            // all-invalid input into null instead of infinite bounds.
            var any = false
            fun acc(x: Double, z: Double) {
                // A point with a NaN or infinite coordinate is skipped on its own, so one bad
                // point cannot stretch the envelope.
                if (x.isFinite().not() || z.isFinite().not()) return
                any = true
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (z < minZ) minZ = z
                if (z > maxZ) maxZ = z
            }
            for (s in segments) { acc(s.from.x, s.from.z); acc(s.to.x, s.to.z) }
            for (h in hubs) acc(h.x, h.z)
            for (n in nodes) n.position?.let { acc(it.x, it.z) }
            for (rp in roomPolylines) for (p in rp.points) acc(p.x, p.z)
            return if (any) ViewBounds(minX, maxX, minZ, maxZ) else null
        }

        /** north 取反得 Z；0 保持为 +0.0，避免产生 -0.0。 */
        private fun northToZ(north: Double): Double = if (north != 0.0) -north else 0.0
    }

    /**
     * 派生过滤：null = 该维不过滤（全选）；空集 = 该维全不保留。
     * 返回新的只读切片，不回改本实例。
     */
    fun filter(
        circuits: Set<String?>? = null,
        componentIds: Set<Int>? = null,
    ): TopologyViewData {
        // With neither dimension given, the same instance is returned, not a copy.
        if (circuits == null && componentIds == null) return this

        // An empty set in either dimension keeps no segment. When filtering by component, a
        // segment without a component index is matched as -1.
        val keptSegments = segments.filter { s ->
            (circuits == null || circuits.contains(s.circuit)) &&
                (componentIds == null ||
                    (componentIndexBySegment[s.id] ?: NO_COMPONENT) in componentIds)
        }
        val keptSegIds = keptSegments.map { it.id }.toHashSet()

        // 节点：被保留段引用，或（回路维过滤时）回路命中此选的节点。
        val referencedNodeIds = HashSet<String>()
        for (sid in keptSegIds) nodeIdsBySegment[sid]?.let {
            referencedNodeIds += it.first
            referencedNodeIds += it.second
        }
        // In the circuit dimension, nodes of a selected circuit are kept even when none of their
        // segments survive. The component dimension keeps only the endpoints of kept segments.
        if (circuits != null) {
            for (n in nodes) if (circuits.contains(n.circuit)) referencedNodeIds += n.id
        }
        val keptNodes = nodes.filter { it.id in referencedNodeIds }

        // 枢纽：id 命中保留节点集。
        val keptHubs = hubs.filter { it.id in referencedNodeIds }

        // Passing the old order as the baseline keeps the surviving circuits in their previous
        // order.
        val keptCircuitKeys = orderedCircuitKeys(circuitOrder, keptSegments, keptNodes)
        val keptCircuits = buildCircuitGroups(keptCircuitKeys, keptSegments, keptNodes)
        // Both index maps are trimmed to the kept segments, so a later filter or association on
        // the result sees only this slice.
        val keptComp = keptSegments.mapNotNull { s ->
            componentIndexBySegment[s.id]?.let { s.id to it }
        }.associate { it }
        val keptNodeIdsMap = keptSegments.mapNotNull { s ->
            nodeIdsBySegment[s.id]?.let { s.id to it }
        }.associate { it }

        // circuitOrder comes from the kept groups, so circuits left without content are not
        // carried into further slices.
        return TopologyViewData(
            segments = keptSegments,
            hubs = keptHubs,
            nodes = keptNodes,
            circuits = keptCircuits,
            stats = RenderStats(
                segmentCount = keptSegments.size,
                hubCount = keptHubs.size,
                nodeCount = keptNodes.size,
                circuitCount = keptCircuits.size,
            ),
            componentIndexBySegment = keptComp,
            nodeIdsBySegment = keptNodeIdsMap,
            circuitOrder = keptCircuits.map { it.circuit },
            // 房间层仅随回路维过滤；无回路归属的折线始终保留。
            roomPolylines = if (circuits == null) roomPolylines
                else roomPolylines.filter { it.circuit == null || it.circuit in circuits },
        )
    }

    /**
     * 置换房间装饰层并返回新实例（拓扑数据不变，仅 [roomPolylines] 更新）；
     * 与当前折线相等时返回本实例。
     */
    fun withRoomPolylines(polylines: List<RoomPolyline>): TopologyViewData =
        if (polylines == roomPolylines) this
        else TopologyViewData(
            segments, hubs, nodes, circuits, stats,
            componentIndexBySegment, nodeIdsBySegment, circuitOrder, polylines,
        )

    /**
     * 命中测试（房间装饰层）：最近房间折线线段的投影点与距离；平局按房间
     * `segmentId` 升序决胜（与 [nearestSegment] 相同）。零长线段落回首点。
     * 纯函数；空 → null。
     */
    fun nearestRoomPolyline(point: ScenePoint): RoomPolylineHit? {
        var best: RoomPolylineHit? = null
        for (rp in roomPolylines) {
            if (rp.points.size < 2) continue
            // A polyline with n points contributes n-1 consecutive pieces; polylines with fewer
            // than two points are skipped.
            for (i in 0 until rp.points.size - 1) {
                val a = rp.points[i]
                val b = rp.points[i + 1]
                val dx = b.x - a.x
                val dz = b.z - a.z
                val len2 = dx * dx + dz * dz
                // t is the point's projection onto the piece, clamped to the range 0 to 1 so the
                // nearest point stays between the piece's ends.
                val t = if (len2 <= 0.0) 0.0
                else (((point.x - a.x) * dx + (point.z - a.z) * dz) / len2).coerceIn(0.0, 1.0)
                val px = a.x + dx * t
                val pz = a.z + dz * t
                val d = hypot(px - point.x, pz - point.z)
                val b0 = best
                // 平局时按 segmentId 升序（与 nearestSegment 决胜同）。
                val win = b0 == null || d < b0.distanceM ||
                    (d == b0.distanceM && rp.segmentId < b0.polyline.segmentId)
                // The best hit is replaced only by a strictly shorter distance, or an equal one
                // with a smaller segmentId. Between pieces of the same polyline, the first piece
                // found wins.
                if (win) best = RoomPolylineHit(rp, ScenePoint(px, pz), d)
            }
        }
        return best
    }

    /**
     * 节点关联：
     * - `associatedNodeIds`：所有保留段的端点。
     * - `standaloneMarkerNodes`：有坐标但不在关联集中的节点（渲染末端标记）。
     */
    fun association(): NodeAssociation {
        val associated = LinkedHashSet<String>()
        // This reads the endpoint index, not segment coordinates, so on a filtered instance only
        // endpoints of kept segments count as associated.
        for ((_, pair) in nodeIdsBySegment) {
            associated += pair.first
            associated += pair.second
        }
        val standalone = ArrayList<RenderNode>()
        for (n in nodes) {
            // Nodes without a position are never markers, even when no segment references them.
            if (n.position == null) continue // 无坐标，不作末端标记
            if (n.id in associated) continue
            standalone += n
        }
        return NodeAssociation(associated, standalone)
    }

    /**
     * 命中测试：最近段的段上归一参数 t、投影点与欧氏垂距；零长段落回首点
     * （距离即点距，不除 0）；平局按 segmentId 升序决胜；空 → null。
     */
    fun nearestSegment(point: ScenePoint): SegmentHit? {
        var best: SegmentHit? = null
        for (s in segments) {
            val dx = s.to.x - s.from.x
            val dz = s.to.z - s.from.z
            val len2 = dx * dx + dz * dz
            // Example with segment (0,0)→(10,0). For point (4,3), t = 40/100 = 0.4, the projection
            // is (4,0) and the distance is 3. For point (-2,1), t clamps from -0.2 to 0, the
            // projection is (0,0) and the distance is √5 ≈ 2.24.
            val t = if (len2 <= 0.0) 0.0
            else (((point.x - s.from.x) * dx + (point.z - s.from.z) * dz) / len2).coerceIn(0.0, 1.0)
            val px = s.from.x + dx * t
            val pz = s.from.z + dz * t
            val d = hypot(px - point.x, pz - point.z)
            val b = best
            // 平局（距离相等按 segmentId 最小者胜）：决定性、不随机。
            val win = b == null || d < b.distanceM ||
                (d == b.distanceM && s.id < b.segment.id)
            // Segment ids compare as strings, lexicographically, so "10" wins a tie against "9".
            if (win) best = SegmentHit(s, t, ScenePoint(px, pz), d)
        }
        return best
    }

    /**
     * 自适应视口变换：把 [bounds] 等比缩放并居中到画布，有效区 = 画布各边去掉
     * [paddingRatio] 比例的留白。无数据、非正画布尺寸或留白比例越界 → null；
     * 缩放无法确定（零宽高包络等）时取 1.0。
     */
    fun fitTransform(
        canvasWidthPx: Double,
        canvasHeightPx: Double,
        paddingRatio: Double = DEFAULT_PADDING_RATIO,
    ): FitTransform? {
        val b = bounds ?: return null
        // 零像素 / 非正有效尺寸防护：null → 调用方回退默认变换。
        if (canvasWidthPx <= 0.0 || canvasHeightPx <= 0.0) return null
        // The padding is applied on both sides, so a ratio of 0.5 or more would leave no drawable
        // area.
        if (paddingRatio < 0.0 || paddingRatio >= 0.5) return null
        val effW = canvasWidthPx * (1.0 - paddingRatio * 2.0)
        val effH = canvasHeightPx * (1.0 - paddingRatio * 2.0)
        if (effW <= 0.0 || effH <= 0.0) return null

        // Example: a 1000×500 px canvas with 0.05 padding gives a 900×450 area. Bounds of 90 m by
        // 30 m give 10 and 15 px/m, and the smaller value, 10, keeps both axes inside.
        val rawScale = minOf(
            if (b.widthM > 0.0) effW / b.widthM else Double.POSITIVE_INFINITY,
            if (b.heightM > 0.0) effH / b.heightM else Double.POSITIVE_INFINITY,
        )
        // A single-point envelope has zero width and height, so both candidates are infinite and
        // the scale falls back to 1.0.
        val scale = if (rawScale.isFinite() && rawScale > 0.0) rawScale else 1.0
        // The offsets put the centre of the bounds at the centre of the canvas. Y uses the scene z
        // centre directly, with no flip.
        val offsetX = canvasWidthPx / 2.0 - b.centerXM * scale
        val offsetY = canvasHeightPx / 2.0 - b.centerZM * scale
        return FitTransform(scale, offsetX, offsetY)
    }
}
