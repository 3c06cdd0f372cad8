/*
 * Root of a three-level tree of lines and sections; the counts and the section lookup walk the
 * lines again on every call, with no caching.
 */
package com.galvevan.core.domain.routemenu

/**
 * 路由菜单（面板第一层）：三级树的根。
 *
 *  - [areaLabel]：区域标题。
 *  - [lines]：线路。
 *  - [note]：附加说明。
 */
data class RouteMenu(
    val areaLabel: String? = null,
    val lines: List<RouteLine> = emptyList(),
    val note: String? = null,
) {
    /** 全部区段数量（叶子层）。 */
    val sectionCount: Int get() = lines.sumOf { it.sections.size }

    /** 线路数量。 */
    val lineCount: Int get() = lines.size

    /**
     * Checks only the lines, so a menu whose lines have no sections is not empty.
     */
    fun isEmpty(): Boolean = lines.isEmpty()

    /** 按 id 找区段。 */
    fun sectionById(id: String): RouteSection? =
        lines.asSequence().flatMap { it.sections.asSequence() }.firstOrNull { it.id == id }
}
