/*
 * Merges ledger rows from several circuits into one cable topology and derives scene positions
 * from it. Each row first gets coordinates, taken from its lat/lon fields or parsed from DMS
 * location text. Two passes over the rows then create per-circuit nodes and direction-free edges
 * from the cable path text, with named hubs shared across circuits and anomalies collected as
 * quality flags. Later rounds must run in order: GPS anchors, then hub anchors, then edge
 * drawability, then per-circuit BFS components with roots and depths. The public helpers turn the
 * finished topology into scene segments and hub markers, negating north.
 */
package com.galvevan.core.domain.topology

import com.galvevan.core.domain.entity.LedgerDevice
import java.util.Locale
import kotlin.math.hypot

/**
 * 多台账合并拓扑
 * 输入：已解析的台账行实体。
 */

private const val SCENE_ANCHOR_LAT = 35.581667

/**
 * These coordinates are the fixed position given only to the 开闭所 hub in round 2, whatever GPS its
 * rows carry.
 */
private const val SCENE_ANCHOR_LON = 109.254444

/** 多回路共用的枢纽节点（跨回路合并为同一节点） */
val SHARED_HUB_NAMES = setOf("开闭所", "35千伏康崖底变电站")

/**
 * Rules are tried in order and the first substring match wins, so specific words must come before
 * the generic "变" and "杆". For example, "35千伏康崖底变电站" hits "变电站" before "变" and becomes 变电站 rather
 * than 变压器.
 */
private val DEVICE_TYPE_RULES: List<Pair<Regex, String>> = listOf(
    Regex("环网柜") to "环网柜",
    Regex("分支箱") to "分支箱",
    Regex("中间接头") to "中间接头",
    Regex("箱变") to "箱变",
    Regex("配电室") to "配电室",
    Regex("钢管塔") to "钢管塔",
    Regex("变电站") to "变电站",
    Regex("机站") to "机站",
    Regex("变") to "变压器",
    Regex("杆") to "杆塔",
)

/**
 * A name that matches no rule, including an empty name, yields "其他".
 */
fun deriveDeviceType(name: String): String =
    DEVICE_TYPE_RULES.firstOrNull { it.first.containsMatchIn(name) }?.second ?: "其他"

/**
 * The groups are degrees (up to three digits), minutes (one or two digits) and seconds (optional
 * decimals). Either colon width is accepted, along with º or °, several minute marks and no
 * seconds mark.
 */
private val DMS_LAT =
    Regex("""北纬[：:]\s*(\d{1,3})\s*[º°]\s*(\d{1,2})\s*[＇'′]\s*(\d{1,2}(?:\.\d+)?)""")

private val DMS_LON =
    Regex("""东经[：:]\s*(\d{1,3})\s*[º°]\s*(\d{1,2})\s*[＇'′]\s*(\d{1,2}(?:\.\d+)?)""")

/** 解析 DMS 坐标文本，返回十进制 (lat, lon) */
fun parseLocationDMS(raw: String?): Pair<Double, Double>? {
    // Both a 北纬 and a 东经 match are required or the result is null. Only north and east prefixes
    // are recognised, so parsed values are never negative.
    if (raw.isNullOrEmpty()) return null
    val latM = DMS_LAT.find(raw) ?: return null
    val lonM = DMS_LON.find(raw) ?: return null
    val lat = dmsToDecimal(latM)
    val lon = dmsToDecimal(lonM)
    // Only the final decimal range is checked; minutes or seconds of 60 or more are not rejected
    // on their own.
    if (lat < 0 || lat > 90 || lon < 0 || lon > 180) return null
    return lat to lon
}

/**
 * Example: 109°15′18 gives 109 + 15/60 + 18/3600 = 109 + 0.25 + 0.005 = 109.255.
 */
private fun dmsToDecimal(m: MatchResult): Double {
    val d = m.groupValues[1].toDouble()
    val min = m.groupValues[2].toDouble()
    val sec = m.groupValues[3].toDouble()
    return d + min / 60 + sec / 3600
}

// ============ 内部条目（坐标已解析） ============

fun isSpliceRecord(entry: LedgerDevice): Boolean =
    isSplice(entry.deviceType, entry.name)

/**
 * An explicit deviceType takes precedence, so a row typed as something else is not a splice even
 * if its name contains 中间接头.
 */
private fun isSplice(deviceType: String?, name: String): Boolean =
    (deviceType ?: deriveDeviceType(name)) == "中间接头"

/**
 * Splits on ASCII '-' or '至', trims the pieces and drops empty ones, so "A -至 B" gives ["A", "B"]
 * and a lone "-" gives an empty list.
 */
fun parsePathParts(cablePath: String): List<String> {
    if (cablePath.isEmpty()) return emptyList()
    // 分隔符：ASCII"-"、中文"至"
    return cablePath.split(Regex("[-至]")).map { it.trim() }.filter { it.isNotEmpty() }
}

fun buildLedgerTopology(entries: List<LedgerDevice>): LedgerTopology {
    // A row uses its lat/lon only when both are present; a row with just one of them falls back to
    // DMS parsing of location, and failing that gets no coordinates.
    val parsed: List<PEntry> = entries.map { e ->
        val cablePath = e.cablePath ?: ""
        val both = (e.lat != null && e.lon != null)
        if (both) {
            PEntry(
                id = e.id, circuit = e.circuit, name = e.name, cablePath = cablePath,
                deviceType = e.deviceType, commissionDate = e.commissionDate,
                cableModel = e.cableModel, length = e.length, remark = e.remark,
                lat = e.lat, lon = e.lon,
            )
        } else {
            val parsedLatLon = parseLocationDMS(e.location)
            if (parsedLatLon != null) {
                PEntry(
                    id = e.id, circuit = e.circuit, name = e.name, cablePath = cablePath,
                    deviceType = e.deviceType, commissionDate = e.commissionDate,
                    cableModel = e.cableModel, length = e.length, remark = e.remark,
                    lat = parsedLatLon.first, lon = parsedLatLon.second,
                )
            } else {
                PEntry(
                    id = e.id, circuit = e.circuit, name = e.name, cablePath = cablePath,
                    deviceType = e.deviceType, commissionDate = e.commissionDate,
                    cableModel = e.cableModel, length = e.length, remark = e.remark,
                    lat = null, lon = null,
                )
            }
        }
    }

    // The lists keep creation order, which fixes the output order and the fallback tie-breaks; the
    // maps give lookup by node id and by edge key.
    val nodes = mutableListOf<MNode>()
    val nodeById = mutableMapOf<String, MNode>()
    val edges = mutableListOf<MEdge>()
    val edgeByKey = mutableMapOf<String, MEdge>()
    val flags = mutableListOf<QualityFlag>()
    val circuits = mutableListOf<String>()
    val circuitSet = mutableSetOf<String>()
    val entriesByCircuit = mutableMapOf<String, MutableList<PEntry>>()
    // Circuits are kept in first-seen row order, without duplicates.
    fun pushCircuit(c: String) { if (circuitSet.add(c)) circuits.add(c) }
    fun addFlag(entryId: String, code: String, detail: String) {
        flags.add(QualityFlag(entryId, code, detail))
    }

    // Shared hubs use the bare name as their id, while other nodes use "circuit::name", so one
    // name in two circuits yields two nodes. Device type is fixed when the node is created ("其他"
    // if it came only from path text). Later calls only lower firstSeq to the earliest row index
    // that touched the node.
    fun getNode(circuit: String, name: String, seq: Int, entry: PEntry?): MNode {
        val id = if (circuit == "shared") name else "$circuit::$name"
        var node = nodeById[id]
        if (node == null) {
            node = MNode(
                id = id, name = name, circuit = circuit,
                deviceType = if (entry != null) (entry.deviceType ?: deriveDeviceType(entry.name)) else "其他",
                firstSeq = seq,
            )
            nodeById[id] = node
            nodes.add(node)
        } else {
            if (seq < node.firstSeq) node.firstSeq = seq
        }
        return node
    }

    // Resolution order: a shared hub name, then a non-splice row of this circuit with exactly that
    // name, then one named circuit + part. The matched row's own name becomes the node name, so a
    // path part and its row end up on the same node.
    fun resolveEndpoint(circuit: String, name: String, seq: Int): String {
        if (name in SHARED_HUB_NAMES) {
            val hubEntry = parsed.firstOrNull { it.name == name && !isSplice(it.deviceType, it.name) }
            return getNode("shared", name, seq, hubEntry).id
        }
        val entries = entriesByCircuit[circuit] ?: emptyList()
        var own = entries.firstOrNull { it.name == name }
        if (own == null) own = entries.firstOrNull { it.name == circuit + name }
        if (own != null) return getNode(circuit, own.name, seq, own).id
        return getNode(circuit, name, seq, null).id
    }

    // Row ids attach to a node only once, and the first row with both coordinates sets the node
    // position; later coordinates never overwrite it.
    fun recordNodeOf(entry: PEntry, seq: Int): MNode {
        val circuit = if (entry.name in SHARED_HUB_NAMES) "shared" else entry.circuit
        val node = getNode(circuit, entry.name, seq, entry)
        if (entry.id !in node.recordIds) {
            node.recordIds.add(entry.id)
            if (entry.lat != null && entry.lon != null && node.lat == null) {
                node.lat = entry.lat
                node.lon = entry.lon
            }
        }
        return node
    }

    // The key sorts the two ids, so A→B and B→A in one circuit merge into one edge that keeps the
    // first-seen direction. Empty or identical ends are flagged as a self-loop and produce no
    // edge. Length, cable model and remark take the first non-empty value seen and are never
    // overwritten.
    fun mergeEdge(circuit: String, fromId: String, toId: String, entry: PEntry): MEdge? {
        if (fromId.isEmpty() || toId.isEmpty() || fromId == toId) {
            addFlag(entry.id, "self-loop-path", "路径端点相同，跳过建边")
            return null
        }
        val key = "$circuit::" + listOf(fromId, toId).sorted().joinToString("|")
        var edge = edgeByKey[key]
        if (edge == null) {
            edge = MEdge(
                id = key, circuit = circuit, fromId = fromId, toId = toId,
                length = entry.length, cableModel = entry.cableModel ?: "",
                remark = entry.remark ?: "",
            )
            edgeByKey[key] = edge
            edges.add(edge)
        }
        if (entry.id !in edge.recordIds) edge.recordIds.add(entry.id)
        if (entry.length != null && edge.length == null) edge.length = entry.length
        if (!entry.cableModel.isNullOrEmpty() && edge.cableModel.isEmpty()) edge.cableModel = entry.cableModel
        if (!entry.remark.isNullOrEmpty() && edge.remark.isEmpty()) edge.remark = entry.remark
        return edge
    }

    // 预建回路实体索引
    for (e in parsed) {
        // The name index is built before any edges so that resolveEndpoint can match rows
        // appearing later in the list. Splice rows are left out, so their names never become
        // endpoints.
        pushCircuit(e.circuit)
        if (!isSplice(e.deviceType, e.name)) {
            entriesByCircuit.getOrPut(e.circuit) { mutableListOf() }.add(e)
        }
    }

    // ---- 第一轮：按 cablePath 建边 ----
    for ((seq, entry) in parsed.withIndex()) {
        // seq is the row's position in the input list; it feeds firstSeq, and so BFS neighbour
        // order and root choice.
        val circuit = entry.circuit
        val pathParts = parsePathParts(entry.cablePath)
        val spliceEntry = isSplice(entry.deviceType, entry.name)

        if (pathParts.isEmpty()) {
            addFlag(entry.id, "empty-path",
                "${if (spliceEntry) "中间接头" else "设备"}记录 ${entry.name} 无路径，${if (spliceEntry) "不挂边" else "作为孤立节点"}")
            // A device row with no path still becomes a node, with no edges; a splice row without
            // a path, or a row with an empty name, adds nothing.
            if (!spliceEntry && entry.name.isNotEmpty()) recordNodeOf(entry, seq)
            continue
        }

        // ── 中间接头 → mergeEdge 挂边 ──
        if (spliceEntry) {
            if (pathParts.size == 1) {
                addFlag(entry.id, "single-endpoint-splice",
                    "中间接头单端点路径 ${entry.cablePath}，无法挂边")
                continue
            }
            // Every path part is resolved, which may create nodes, but only the first two are
            // linked; for "A-B-C" the edge is A–B.
            val endpointIds = pathParts.map { part -> resolveEndpoint(circuit, part, seq) }
            val edge = mergeEdge(circuit, endpointIds[0], endpointIds[1], entry)
            if (edge != null) {
                // Each splice row adds one entry, its commission date or "" when missing, so an
                // edge may carry several splices.
                edge.splices.add(entry.commissionDate ?: "")
                if (entry.length != null && edge.length == null) edge.length = entry.length
                if (!entry.cableModel.isNullOrEmpty() && edge.cableModel.isEmpty()) edge.cableModel = entry.cableModel
            }
            // This flag is only informational; the edge has already been merged above.
            if (entry.cablePath.contains("至")) {
                addFlag(entry.id, "to-separated-path",
                    "中间接头路径以\"至\"分隔：${entry.cablePath}")
            }
            continue
        }

        // ── 设备 ──
        if (pathParts.size == 1) {
            // For a single-part path the row's own node is one end. If the part equals the row
            // name, mergeEdge flags a self-loop and no edge is made.
            addFlag(entry.id, "single-endpoint-path",
                "单端点路径 ${entry.cablePath}，视为 ${entry.name} ↔ ${pathParts[0]} 边")
            val a = recordNodeOf(entry, seq)
            val b = resolveEndpoint(circuit, pathParts[0], seq)
            mergeEdge(circuit, a.id, b, entry)
        } else {
            // Consecutive parts form a chain: "A-B-C" gives edges A–B and B–C.
            val endpointIds = pathParts.map { part -> resolveEndpoint(circuit, part, seq) }
            for (i in 0 until endpointIds.size - 1) {
                mergeEdge(circuit, endpointIds[i], endpointIds[i + 1], entry)
            }
            if (entry.name !in pathParts) {
                // 记录名不在路径端点中时，查找与记录名互相包含的端点，视为别名
                val aliasMatch = pathParts.firstOrNull { p -> p.contains(entry.name) || entry.name.contains(p) }
                // The alias is the first path part that contains the row name or is contained in
                // it. That part's node takes the name as an alias, plus the row id and possibly
                // its coordinates. getValue cannot fail here because resolveEndpoint has already
                // created the node.
                if (aliasMatch != null) {
                    val aid = resolveEndpoint(circuit, aliasMatch, seq)
                    val node = nodeById.getValue(aid)
                    if (entry.name !in node.aliases) node.aliases.add(entry.name)
                    if (entry.id !in node.recordIds) {
                        node.recordIds.add(entry.id)
                        if (entry.lat != null && entry.lon != null && node.lat == null) {
                            node.lat = entry.lat; node.lon = entry.lon
                        }
                    }
                    addFlag(entry.id, "name-alias-of-endpoint",
                        "记录名 ${entry.name} 不在路径端点中（路径 ${entry.cablePath}），与端点 $aliasMatch 前缀相关，视为别名并入")
                } else {
                    // Here the row's edges are still built, but no node holds the row itself.
                    addFlag(entry.id, "record-name-not-in-path",
                        "记录名 ${entry.name} 不在路径端点中（路径 ${entry.cablePath}），按路径建边、名称弃用")
                }
            } else {
                // The row name equals a path part, so recordNodeOf reaches the same node that
                // resolveEndpoint created, or the shared hub if the name is one.
                recordNodeOf(entry, seq)
            }
        }
    }

    // ---- 第1.5轮：全库级锚点（有 GPS 的节点 → GPS 锚点）----
    for (n in nodes) {
        // Any node with a position is anchored at its scene offset. An offset within 0.1 of the
        // origin is snapped to exactly (0, 0).
        val lat = n.lat; val lon = n.lon
        if (lat != null && lon != null) {
            val (east, north) = SceneFrame.offset(lat, lon)
            n.anchor = if (hypot(east, north) < 0.1) TopologyAnchor(0.0, 0.0) else TopologyAnchor(east, north)
            n.anchorSource = AnchorSource.GPS
        }
    }

    // 第2轮：共用枢纽注水（开闭所锚定场景中心，其余枢纽取已锚邻居均值）
    for (n in nodes) {
        // Only shared hubs are handled here. 开闭所 always gets the fixed anchor, replacing any GPS
        // anchor. Every other hub takes the mean of its distinct anchored neighbours in any
        // circuit; for example, neighbours at (10, 0) and (20, 4) give (15, 2). Hubs earlier in
        // node order can already count as anchored neighbours, and a hub with no anchored
        // neighbour keeps whatever it had.
        if (n.circuit != "shared") continue
        if (n.name == "开闭所") {
            val (east, north) = SceneFrame.offset(SCENE_ANCHOR_LAT, SCENE_ANCHOR_LON)
            n.anchor = TopologyAnchor(east, north)
            n.anchorSource = AnchorSource.HUB
            continue
        }
        val neighborAnchors = anchorNeighborsOf(n, edges, nodeById)
        if (neighborAnchors.isNotEmpty()) {
            val avgEast = neighborAnchors.sumOf { it.east } / neighborAnchors.size
            val avgNorth = neighborAnchors.sumOf { it.north } / neighborAnchors.size
            n.anchor = TopologyAnchor(avgEast, avgNorth)
            n.anchorSource = AnchorSource.HUB
        }
    }

    // 第3轮：边可绘性
    for (e in edges) {
        // An edge is drawable only if both ends have an anchor after rounds 1.5 and 2.
        val from = nodeById[e.fromId]?.anchor
        val to = nodeById[e.toId]?.anchor
        if (from == null || to == null) {
            e.drawable = false
            // The reason names each unanchored end, joined with "、".
            e.skipReason = "端点非锚点（${listOfNotNull(if (from == null) e.fromId else null, if (to == null) e.toId else null).joinToString("、")} 无 GPS/非枢纽）"
            continue
        }
        val d = hypot(from.east - to.east, from.north - to.north)
        // Ends 0.01 or closer count as zero length, and the distance is shown to three decimals.
        if (d <= 0.01) {
            e.drawable = false
            e.skipReason = "两端零长度（${formatMeters3(d)}m，共享同一定位）"
            addFlag(e.id, "zero-length-edge",
                "边 ${e.fromId} ↔ ${e.toId} 两端同 GPS，跳过绘制")
        } else {
            e.drawable = true
        }
    }

    // ---- 第4轮：连通分量 ----
    val components = mutableListOf<TopologyComponent>()
    val componentRoots = mutableMapOf<String, String>()
    // Adjacency is undirected and spans all circuits. Each list is sorted by the neighbour's
    // firstSeq and then its id, so BFS order is fixed by input order. Nodes without edges are not
    // keys here.
    val adj = mutableMapOf<String, MutableList<String>>()
    for (e in edges) {
        adj.getOrPut(e.fromId) { mutableListOf() }.add(e.toId)
        adj.getOrPut(e.toId) { mutableListOf() }.add(e.fromId)
    }
    for (arr in adj.values) {
        arr.sortWith(compareBy<String>({ id -> nodeById[id]?.firstSeq ?: Int.MAX_VALUE }, { it }))
    }
    // This "degree" counts, for each non-splice row with a path, only its first path endpoint. It
    // is not the edge count, and it is used only to choose roots.
    val degree = mutableMapOf<String, Int>()
    for ((seq, entry) in parsed.withIndex()) {
        if (isSplice(entry.deviceType, entry.name)) continue
        val pathParts = parsePathParts(entry.cablePath)
        if (pathParts.isEmpty()) continue
        val nid = resolveEndpoint(entry.circuit, pathParts[0], seq)
        degree[nid] = (degree[nid] ?: 0) + 1
    }

    // Per circuit, BFS starts from each unseen node of that circuit in creation order. It walks
    // only through nodes of the same circuit or shared hubs, so a hub can belong to a component in
    // every circuit that touches it.
    for (c in circuits) {
        val circuitNodes = nodes.filter { it.circuit == c }
        val ids = circuitNodes.map { it.id }
        val seen = mutableSetOf<String>()
        for (start in ids) {
            if (start in seen) continue
            val comp = mutableListOf<String>()
            val queue = ArrayDeque<String>()
            queue.addLast(start)
            seen.add(start)
            while (queue.isNotEmpty()) {
                val cur = queue.removeFirst()
                comp.add(cur)
                for (nb in adj[cur] ?: emptyList()) {
                    if (nb in seen) continue
                    val nbNode = nodeById.getValue(nb)
                    if (nbNode.circuit == c || nbNode.circuit == "shared") {
                        seen.add(nb)
                        queue.addLast(nb)
                    }
                }
            }
            // Root choice: the first shared hub in BFS order; otherwise the junction (degree ≥ 2)
            // with the lowest firstSeq, then id; otherwise the highest degree, then lowest
            // firstSeq, then id. Example: junctions B (firstSeq 5) and C (firstSeq 2) give C.
            val root: String = run {
                val sharedIn = comp.firstOrNull { nodeById.getValue(it).circuit == "shared" }
                if (sharedIn != null) return@run sharedIn
                val junctions = comp.filter { (degree[it] ?: 0) >= 2 }
                if (junctions.isNotEmpty()) {
                    junctions.sortedWith(compareBy<String>({ nodeById[it]?.firstSeq ?: Int.MAX_VALUE }, { it }))[0]
                } else {
                    comp.map { Triple(it, degree[it] ?: 0, nodeById[it]?.firstSeq ?: Int.MAX_VALUE) }
                        .sortedWith(compareByDescending<Triple<String, Int, Int>> { it.second }
                            .thenBy { it.third }.thenBy { it.first })[0].first
                }
            }
            // A second BFS from the root sets depth and rootId and records visit order. Shared
            // hubs are reached from several circuits, so the last circuit processed sets their
            // values.
            val depth = mutableMapOf<String, Int>()
            val q2 = ArrayDeque<String>()
            q2.addLast(root); depth[root] = 0
            val compZorder = mutableListOf<String>()
            while (q2.isNotEmpty()) {
                val cur = q2.removeFirst()
                compZorder.add(cur)
                val cn = nodeById.getValue(cur)
                cn.depth = depth.getValue(cur); cn.rootId = root
                for (nb in adj[cur] ?: emptyList()) {
                    if (nb in depth) continue
                    val nbNode = nodeById.getValue(nb)
                    if (nbNode.circuit == c || nbNode.circuit == "shared") {
                        depth[nb] = depth.getValue(cur) + 1
                        q2.addLast(nb)
                    }
                }
            }
            // Component keys are "circuit::rootId", unique because each node falls into one
            // component per circuit.
            val key = "$c::$root"
            components.add(TopologyComponent(key, c, root, compZorder.toList()))
            componentRoots[key] = root
        }
    }

    val sharedNodeIds = nodes.filter { it.circuit == "shared" }.map { it.id }
    val drawable = edges.count { it.drawable }
    // Counts non-shared nodes that no row attached to, i.e. nodes known only from path text.
    val isolated = nodes.count { it.recordIds.isEmpty() && it.circuit != "shared" }
    return LedgerTopology(
        nodes = nodes.map { it.toModel() },
        edges = edges.map { it.toModel() },
        hubs = sharedNodeIds,
        circuits = circuits.toList(),
        components = components.toList(),
        roots = componentRoots,
        qualityFlags = flags.toList(),
        stats = TopologyStats(
            nodeCount = nodes.size,
            implicitNodeCount = isolated,
            edgeCount = edges.size,
            componentCount = components.size,
            drawableEdgeCount = drawable,
            hubCount = sharedNodeIds.size,
        ),
    )
}

/**
 * Scans every edge regardless of circuit and returns each anchored neighbour once, in edge-list
 * order.
 */
private fun anchorNeighborsOf(
    n: MNode,
    edges: List<MEdge>,
    nodesById: Map<String, MNode>,
): List<TopologyAnchor> {
    val out = mutableListOf<TopologyAnchor>()
    val seen = mutableSetOf<String>()
    for (e in edges) {
        val nbId = when {
            e.fromId == n.id -> e.toId
            e.toId == n.id -> e.fromId
            else -> null
        } ?: continue
        val nb = nodesById[nbId] ?: continue
        val a = nb.anchor ?: continue
        if (nb.id in seen) continue
        seen.add(nb.id)
        out.add(a)
    }
    return out
}

/** 可绘制且两端锚点不重合的边 → 场景线段（north 取反作为场景纵坐标） */
fun computeReliableSegments(topo: LedgerTopology): List<LedgerCableSegment> {
    // Edges are re-checked for drawable and for distance, since the topology is passed in.
    // getValue throws if an edge names an unknown node.
    val nodeByIdLocal = topo.nodes.associateBy { it.id }
    val out = mutableListOf<LedgerCableSegment>()
    for (e in topo.edges) {
        if (!e.drawable) continue
        val a = nodeByIdLocal.getValue(e.fromId).anchor ?: continue
        val b = nodeByIdLocal.getValue(e.toId).anchor ?: continue
        if (hypot(a.east - b.east, a.north - b.north) <= 0.01) continue
        out.add(
            LedgerCableSegment(
                circuit = e.circuit,
                from = ScenePoint(a.east, if (a.north == 0.0) 0.0 else -a.north),
                to = ScenePoint(b.east, if (b.north == 0.0) 0.0 else -b.north),
            )
        )
    }
    return out
}

fun getHubAnchors(topo: LedgerTopology): List<HubAnchor> {
    return topo.nodes.filter { it.circuit == "shared" && it.anchor != null }.map { n ->
        val a = n.anchor!!
        // North is negated for the scene, but 0.0 is kept as 0.0 instead of becoming -0.0, the
        // same as in computeReliableSegments.
        HubAnchor(id = n.id, name = n.name, x = a.east, z = if (a.north == 0.0) 0.0 else -a.north)
    }
}

/** 保留三位小数 */
private fun formatMeters3(v: Double): String = String.format(Locale.ROOT, "%.3f", v)
