/*
 * Bounded LRU map from tile coordinates to values; re-inserting a key on each access keeps the
 * least recently used entry first.
 */
package com.galvevan.core.domain.geo

/**
 * 易失 LRU 内存缓存（插入顺序的 `LinkedHashMap`，命中时移除后重新插入以维持访问顺序）。
 *
 * - 无 I/O，零协程。
 * - 命中时把条目移到链尾（最新访问），淘汰时弹出链首（最早访问）。
 * - [keys] 返回快照，调用方不能穿透修改内容。
 */
class TileMemoryCache<V>(private val maxEntries: Int) {
    init {
        require(maxEntries > 0) { "maxEntries 必须为正" }
    }
    private val map = LinkedHashMap<TileId, V>()

    val size: Int get() = map.size

    fun get(key: TileId): V? {
        val v = map.remove(key) ?: return null
        map[key] = v
        return v
    }

    fun put(key: TileId, value: V) {
        map.remove(key)
        map[key] = value
        // Evicts from the head until the bound holds, e.g. with maxEntries 2 holding A then B,
        // putting C drops A.
        while (map.size > maxEntries) {
            val first = map.keys.firstOrNull() ?: break
            map.remove(first)
        }
    }

    fun clear() = map.clear()

    fun keys(): List<TileId> = map.keys.toList()
}
