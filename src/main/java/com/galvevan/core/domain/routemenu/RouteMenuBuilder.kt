/*
 * Groups section specs into the lines of a RouteMenu and converts between CBL segment names and
 * ledger ids. It also maps ledger ids to circuits from a device list. The helpers keep no state.
 * segmentNameFromLedgerId and ledgerIdFromSegmentName round-trip any trimmed, non-empty id.
 */
package com.galvevan.core.domain.routemenu

import com.galvevan.core.domain.entity.LedgerDevice

/**
 * RouteMenu 构建器（纯函数集合）。
 */
object RouteMenuBuilder {

    /** 兜底分组（未标线路的区段归此）。 */
    const val UNASSIGNED_LINE = "未归属线路"

    /** CBL 区段名前缀。 */
    const val CBL_PREFIX = "CBL-"

    /**
     * 构建 RouteMenu。
     *
     * @param areaLabel 区域标题；可空。
     * @param specs 区段描述序列。
     * @param note 附加说明；可空。
     */
    fun build(
        areaLabel: String?,
        specs: List<RouteSectionSpec>,
        note: String? = null,
    ): RouteMenu {
        // 按线路分组，保持插入顺序。
        val grouped = linkedMapOf<String, MutableList<RouteSection>>()
        for (spec in specs) {
            // A null or blank circuit falls back to UNASSIGNED_LINE after trimming, so specs with
            // circuit " " and circuit null share one line.
            val circuit = spec.circuit?.trim()?.takeIf { it.isNotEmpty() } ?: UNASSIGNED_LINE
            grouped.getOrPut(circuit) { mutableListOf() }.add(
                RouteSection(
                    id = spec.id,
                    label = spec.label,
                    subtitle = spec.subtitle,
                ),
            )
        }
        // Each line uses the circuit name as both id and label, and lines keep the order in which
        // their circuit first appears.
        val lines = grouped.map { (line, list) ->
            RouteLine(id = line, label = line, sections = list)
        }
        return RouteMenu(
            areaLabel = areaLabel?.trim()?.takeIf { it.isNotEmpty() },
            lines = lines,
            note = note?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * 区段名 → ledger id。
     * CBL 区段剥 [CBL_PREFIX] 前缀得 ledger id；否则或剥后为空时返回 null。
     */
    fun ledgerIdFromSegmentName(name: String): String? {
        // The prefix check is case-sensitive and trimming happens only after stripping, so "
        // CBL-7" yields null while "CBL- 7" yields "7".
        if (!name.startsWith(CBL_PREFIX)) return null
        return name.substring(CBL_PREFIX.length).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * 按 ledger id 构造区段名（与 [ledgerIdFromSegmentName] 互逆）；id 为空时返回 null。
     */
    fun segmentNameFromLedgerId(ledgerId: String): String? {
        val trimmed = ledgerId.trim().takeIf { it.isNotEmpty() } ?: return null
        return "$CBL_PREFIX$trimmed"
    }

    /**
     * 设备列表 → ledgerId → 线路 Map。
     *
     * 线路为空的设备跳过；同 ledger 多条时取首见。
     */
    fun circuitByLedgerId(devices: List<LedgerDevice>): Map<String, String> {
        val map = linkedMapOf<String, String>()
        for (device in devices) {
            val circuit = device.circuit.trim().takeIf { it.isNotEmpty() } ?: continue
            // putIfAbsent keeps the circuit of the first device seen for a repeated id.
            map.putIfAbsent(device.id, circuit)
        }
        return map
    }
}
