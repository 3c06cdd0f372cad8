package com.galvevan.core.domain.routemenu

/**
 * RouteMenu 可搜索条目。
 *
 * @param kind        类型
 * @param id          条目 id
 * @param label       主标签
 * @param subtitle    副标签；可空
 * @param lineLabel   所属线路名
 * @param targetSectionId 目标区段 id；可空
 */
data class RouteSearchEntry(
    val kind: RouteEntryKind,
    val id: String,
    val label: String,
    val subtitle: String?,
    val lineLabel: String,
    val targetSectionId: String?,
)
