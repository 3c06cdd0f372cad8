/*
 * Mutable edge builder used by LedgerTopologyBuilder; drawable starts false until a caller sets
 * it.
 */
package com.galvevan.core.domain.topology

/** 可变边构建器：累积接头与记录 ID，toModel 输出不可变的 [TopologyEdge]。 */
internal class MEdge(
    val id: String,
    val circuit: String,
    val fromId: String,
    val toId: String,
    var length: Double?,
    var cableModel: String,
    var remark: String,
    val splices: MutableList<String> = mutableListOf(),
    /** 贡献本条边的中间库记录 ID（与 MNode.recordIds 对称）。 */
    val recordIds: MutableList<String> = mutableListOf(),
    var drawable: Boolean = false,
    var skipReason: String = "",
) {
    /**
     * toList snapshots both lists, so later appends to the builder leave this edge unchanged;
     * arguments are positional and must follow TopologyEdge's parameter order.
     */
    fun toModel() = TopologyEdge(
        id, circuit, fromId, toId, length, cableModel, remark, splices.toList(), recordIds.toList(),
        drawable, skipReason,
    )
}
