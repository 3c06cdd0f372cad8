/*
 * Turns four kinds of source data (scene nodes, topology view nodes, ledger devices, inspection
 * records) into uniform search candidates. Each projector drops entries that have no position,
 * builds the id with the matching id helper, and fills the auxiliary code from a secondary field;
 * for example, a ledger device with no " 12 " and circuit "A" gets code "12·A", and one whose
 * parts are all null or blank gets null. The object holds no state, so the projectors can be
 * called in any order; merge then flattens the lists in argument order and keeps the first
 * candidate for each id, so argument order decides which source wins a repeated id.
 */
package com.galvevan.core.domain.search

import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.render.RenderNode
import com.galvevan.core.domain.render.TopologyViewData
import com.galvevan.core.domain.topology.HubAnchor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 纯函数：把四类异构数据源投影成统一的 [PointCandidate] 列表。
 *
 * 无副作用、无平台依赖，只依赖 `core/domain` 的实体 / Render 数据模型。
 *
 * 各源的 id 命名空间两两不交（见 [merge]）。
 */
object PointCandidates {

    // 台账中"共享"线路的哨兵值：此类设备的 id 不带线路前缀。
    private const val SHARED_CIRCUIT = "shared"

    // ---------------------------------------------------------------
    // 每种项目 id 的生成函数
    // ---------------------------------------------------------------

    fun sceneNodeItemId(name: String): String = "pin:$name"

    /**
     * The test is an exact, case-sensitive match: circuit "A" with name "V1" gives "A::V1",
     * circuit "shared" gives plain "V1", but "Shared" still gets the prefix.
     */
    fun ledgerItemId(circuit: String, name: String): String =
        if (circuit == SHARED_CIRCUIT) name else "$circuit::$name"

    /**
     * The prefix keeps an inspection id apart from the bare record id, which is also used as the
     * candidate's display name.
     */
    fun inspectionItemId(id: String): String = "inspection:$id"

    // ---------------------------------------------------------------
    // 源投影
    // ---------------------------------------------------------------

    /**
     * 场景节点。
     *
     * id 由节点 name 生成。
     */
    fun fromNodes(nodes: List<PipelineNode>): List<PointCandidate> = nodes.map { node ->
        PointCandidate(
            id = sceneNodeItemId(node.name),
            name = node.name,
            code = null,
            type = node.kind.toPointType(),
        )
    }

    /**
     * 拓扑里带坐标的点。
     *
     * 只取 `position != null` 的点。
     * 枢纽用 [TopologyViewData.hubs] 的 id 集合判定，以便归为 [PointType.HUB]。
     */
    fun fromTopology(view: TopologyViewData): List<PointCandidate> {
        // Hub ids go into a hash set so that each node's membership test is a lookup, not a scan
        // over all hubs.
        val hubIds: Set<String> = view.hubs.mapTo(HashSet()) { it.id }
        // Only nodes with a position are kept; the code takes the first alias and falls back to
        // the circuit when there are no aliases.
        return view.nodes
            .asSequence()
            .filter { it.position != null }
            .map { node ->
                PointCandidate(
                    id = node.id,
                    name = node.name,
                    code = node.aliases.firstOrNull() ?: node.circuit,
                    type = if (node.id in hubIds) PointType.HUB else PointType.NODE,
                )
            }
            .toList()
    }

    /**
     * 带经纬度的台账点。
     *
     * 按 [ledgerItemId] 去重。
     */
    fun fromLedger(devices: List<LedgerDevice>): List<PointCandidate> = devices.asSequence()
        .filter { it.lat != null && it.lon != null }
        .map { device ->
            PointCandidate(
                id = ledgerItemId(device.circuit, device.name),
                name = device.name,
                code = joinCode(device.no, device.circuit),
                type = PointType.LEDGER,
            )
        }
        .distinctBy { it.id }
        .toList()

    /**
     * 带毫米坐标的巡检点。
     *
     * 以巡检记录 id 作为显示名，巡检日期作为辅助编号。
     */
    fun fromInspections(records: List<LedgerInspection>): List<PointCandidate> = records.asSequence()
        .filter { it.xMm != null && it.yMm != null }
        .map { record ->
            PointCandidate(
                id = inspectionItemId(record.id),
                name = record.id,
                code = formatDate(record.inspectionDate),
                type = PointType.INSPECTION,
            )
        }
        .distinctBy { it.id }
        .toList()

    /**
     * 合并多源列表，按 id 全局去重（保留首次出现）。
     */
    fun merge(vararg sources: List<PointCandidate>): List<PointCandidate> = sources.asSequence()
        .flatten()
        .distinctBy { it.id }
        .toList()

    // ---------------------------------------------------------------
    // 内部辅助
    // ---------------------------------------------------------------

    private fun NodeKind.toPointType(): PointType = when (this) {
        // This when is an expression with no else branch, so a new NodeKind constant will not
        // compile until it is mapped here; note that NodeKind.OTHER becomes JOINT, not
        // PointType.OTHER.
        NodeKind.WELL -> PointType.WELL
        NodeKind.VALVE -> PointType.VALVE
        NodeKind.TEE -> PointType.TEE
        NodeKind.MANHOLE -> PointType.MANHOLE
        NodeKind.END -> PointType.END
        NodeKind.OTHER -> PointType.JOINT
    }

    /** 把若干可空字串用 "·" 连成展示用辅助编号；全空返回 null。 */
    private fun joinCode(vararg parts: String?): String? = parts.mapNotNull { it?.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("·")
        .ifEmpty { null }

    /**
     * epoch 毫秒 -> "yyyy-MM-dd"。用于巡检点辅助编号。
     *
     * 固定按 GMT+08:00 格式化，保证日期不随设备时区变化。
     */
    private fun formatDate(epochMillis: Long?): String? {
        // A record with no date still becomes a candidate; only its code is null.
        if (epochMillis == null) return null
        // A new formatter is built on every call, so no formatter instance is shared between
        // calls; Locale.US keeps the digits and separators in ASCII.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // A fixed offset gives the same string on every device; for example, a timestamp at
            // 16:00 UTC already falls on the next calendar day here.
            timeZone = TimeZone.getTimeZone("GMT+08:00")
        }
        return format.format(Date(epochMillis))
    }
}
