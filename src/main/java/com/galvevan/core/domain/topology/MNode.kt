/*
 * Coordinates, anchor and anchor source start null and depth starts at zero until callers fill
 * them in before toModel.
 */
package com.galvevan.core.domain.topology

/** 可变节点构建器：aliases/recordIds 上累积别名与记录 ID，toModel 输出不可变的 [TopologyNode]。 */
internal class MNode(
    val id: String,
    val name: String,
    val circuit: String,
    var deviceType: String,
    var firstSeq: Int,
    val aliases: MutableList<String> = mutableListOf(),
    /** 解析到本节点的中间库记录 ID */
    val recordIds: MutableList<String> = mutableListOf(),
    var lat: Double? = null,
    var lon: Double? = null,
    var anchor: TopologyAnchor? = null,
    /** 锚点来源 */
    var anchorSource: AnchorSource? = null,
    var depth: Int = 0,
    var rootId: String = "",
) {
    /**
     * toList copies aliases and recordIds, so the node keeps its values if the builder grows
     * later; firstSeq goes last here even though it is declared fifth.
     */
    fun toModel() = TopologyNode(
        id, name, aliases.toList(), circuit, deviceType, recordIds.toList(),
        lat, lon, anchor, anchorSource, depth, rootId, firstSeq,
    )
}
