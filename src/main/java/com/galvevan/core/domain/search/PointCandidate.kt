package com.galvevan.core.domain.search

/**
 * 一个可供用户搜索 / 选定的"点"。
 *
 * 它是四种数据源（场景节点 / 拓扑点 / 台账点 / 巡检点）的统一投影，
 * 让模糊搜索、列表渲染等动作不必区分数据来源。
 *
 * @property id     跨源全局唯一的 id
 * @property name   显示名称，也是模糊匹配的主要目标
 * @property code   可选辅助编号（台账设备号 / 别名等），也参与匹配；没有则 null
 * @property type   点类型，决定展示与搜索排序
 */
data class PointCandidate(
    val id: String,
    val name: String,
    val code: String? = null,
    val type: PointType = PointType.OTHER,
)
