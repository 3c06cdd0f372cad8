/*
 * Moves a list selection by a step while keeping the resulting index inside the current result
 * range.
 */
package com.galvevan.core.domain.search

/**
 * 把点搜索的"选中项上下移动"做成纯函数，便于单测，且保证选中索引始终在结果范围内。
 *
 * @param current 当前选中索引
 * @param count   当前结果条数（count <= 0 时返回 0）
 * @param delta   +1 表示下移，-1 表示上移
 * @return 夹在 `[0, count - 1]` 内的新索引
 */
fun moveSelection(current: Int, count: Int, delta: Int): Int {
    if (count <= 0) return 0
    // A stale index is clamped before the move, and there is no wrapping: current 7, count 5,
    // delta +1 gives 4; current 0, delta -1 gives 0.
    return (current.coerceIn(0, count - 1) + delta).coerceIn(0, count - 1)
}
