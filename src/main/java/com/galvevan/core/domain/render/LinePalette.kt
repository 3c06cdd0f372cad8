/*
 * Gives each circuit name a colour from a fixed twelve-entry palette, either by sorted index or by
 * hash.
 */
package com.galvevan.core.domain.render

/**
 * 线路（管路组）着色板：按线路名分配颜色。
 */
object LinePalette {

    /**
     * Indices wrap modulo the array size, so a thirteenth distinct name reuses the first colour.
     */
    val COLORS: IntArray = intArrayOf(
        0xE6F44336.toInt(),
        0xE62196F3.toInt(),
        0xE64CAF50.toInt(),
        0xE6FFC107.toInt(),
        0xE69C27B0.toInt(),
        0xE600BCD4.toInt(),
        0xE6FF9800.toInt(),
        0xE6795548.toInt(),
        0xE6E91E63.toInt(),
        0xE63F51B5.toInt(),
        0xE6CDDC39.toInt(),
        0xE6607D8B.toInt(),
    )

    /**
     * 给定若干线路名（去首尾空白、去空、去重后按名称排序），按排序序号取模分配颜色。
     */
    fun colorMap(names: Collection<String>): Map<String, Int> {
        // Trimming before distinct merges " A" and "A", and sorting makes colours independent of
        // input order.
        val sorted = names.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        if (sorted.isEmpty()) return emptyMap()
        return sorted.withIndex().associate { (i, n) -> n to COLORS[i % COLORS.size] }
    }

    /** 按名称哈希取颜色。 */
    fun colorFor(name: String): Int = COLORS[(name.hashCode() and 0x7fffffff) % COLORS.size]
}
