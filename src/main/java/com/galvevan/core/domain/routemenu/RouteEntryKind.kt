/*
 * Kinds of route search results, each with a Chinese display name.
 */
package com.galvevan.core.domain.routemenu

/**
 * RouteMenu 搜索结果类型。
 *
 *  - [LINE]：线路
 *  - [SECTION]：区段
 */
enum class RouteEntryKind(val displayName: String) {
    LINE("线路"),
    SECTION("区段"),
}
