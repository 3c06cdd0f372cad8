/*
 * Keeps a bounded key-value map whose iteration order follows access, and returns the dropped
 * entries on every insertion so the caller can release them. Both insert paths remove and then
 * reinsert the key, then call evictUntilFits. That method asks pickVictim for one victim at a
 * time, choosing either the least recently accessed key or the unprotected key with the largest
 * distance. All state lives in the access-ordered map.
 */
package com.galvevan.core.domain.tiles

/**
 * 瓦片缓存（容量上限为 [maxEntries]）。线程安全由调用方保证。
 *
 * **LRU 语义**：`get` / `put` 都把 key 移到迭代顺序尾部（最新访问），`put` 超出
 * `maxEntries` 时从最旧条目开始移除，并把它们作为被驱逐的条目返回，由调用方
 * 自行释放资源。
 */
class TileCache<K, V>(val maxEntries: Int = DEFAULT_MAX_ENTRIES) {
    init {
        require(maxEntries > 0) { "maxEntries 必须为正: $maxEntries" }
    }

    /**
     * The third constructor argument, true, selects access order, so reads through get or peek
     * move a key to the end, and the first key is always the least recently used.
     */
    private val map: LinkedHashMap<K, V> = LinkedHashMap(16, 0.75f, true)

    val size: Int
        get() = map.size

    /** 查 [key]；命中时把对应条目移到迭代顺序尾部（最新访问）。 */
    fun get(key: K): V? = map[key]

    /** 查 [key]；实现与 [get] 相同，命中时同样刷新序位。 */
    fun peek(key: K): V? = map[key]

    /** 命中即 true；不动序位。 */
    fun contains(key: K): Boolean = map.containsKey(key)

    /** 当前所有 key（最老 → 最新迭代顺序）。 */
    fun keys(): List<K> = map.keys.toList()

    /**
     * 放入 (key, value)。已存在时移到尾部（更新序位），超出 [maxEntries] 时按迭代
     * 顺序（最旧 → 最新）驱逐。
     *
     * @return 被驱逐的条目列表。
     */
    fun put(key: K, value: V): List<Pair<K, V>> {
        // Removing before reinserting puts the key at the tail, so it is the last candidate LRU
        // eviction considers.
        map.remove(key)
        map[key] = value
        return evictUntilFits(null)
    }

    /**
     * 放入 (key, value) 后，超出 [maxEntries] 时按 [distanceOf] 从最远的 key 开始驱逐；
     * [keep] 返回 true 的 key 不被驱逐。
     *
     * @return 被驱逐的条目列表。
     */
    fun putEvictingFarthest(
        key: K,
        value: V,
        distanceOf: (K) -> Double,
        keep: (K) -> Boolean = { false },
    ): List<Pair<K, V>> {
        // The newly inserted key is itself a candidate here: if it is the farthest unprotected
        // key, it is the one evicted and returned.
        map.remove(key)
        map[key] = value
        return evictUntilFits(keep, distanceOf)
    }

    /** 强制移除；不存在时静默忽略，返回原值（或 null）。 */
    fun remove(key: K): V? = map.remove(key)

    /** 清空所有条目（不返回被清掉的条目）。 */
    fun clear() {
        map.clear()
    }

    private fun evictUntilFits(
        keep: ((K) -> Boolean)?,
        distanceOf: ((K) -> Double)? = null,
    ): List<Pair<K, V>> {
        if (map.size <= maxEntries) return emptyList()
        val evicted = ArrayList<Pair<K, V>>()
        while (map.size > maxEntries) {
            // If keep protects every remaining key, pickVictim returns null and the loop stops,
            // leaving the cache above maxEntries.
            val victim = pickVictim(keep, distanceOf) ?: break
            map.remove(victim)?.let { v -> evicted += (victim to v) }
        }
        return evicted
    }

    /**
     * 选驱逐候选：
     * - 默认（[distanceOf] 为 null）选迭代顺序第一个未被 [keep] 保护的（LRU 顺序最久未访问）；
     * - [distanceOf] 非 null 时选 **`d` 最大**（最远）的未保护 key；无穷大 / NaN 按 `Double.MAX_VALUE` 计。
     *
     * `keep` 全拦 → 返 null，调用方中断驱逐。
     */
    private fun pickVictim(
        keep: ((K) -> Boolean)?,
        distanceOf: ((K) -> Double)?,
    ): K? {
        if (distanceOf == null) {
            for (k in map.keys) {
                if (keep != null && keep(k)) continue
                return k
            }
            return null
        }
        var best: K? = null
        var bestD = Double.NEGATIVE_INFINITY
        for (k in map.keys) {
            if (keep != null && keep(k)) continue
            val d = distanceOf(k).let { if (it.isInfinite() || it.isNaN()) Double.MAX_VALUE else it }
            // The strict greater-than keeps the first key met among equal distances, so ties go to
            // the least recently accessed key.
            if (best == null || d > bestD) {
                best = k
                bestD = d
            }
        }
        return best
    }

    companion object {
        /** 默认上限；调用方可在构造时覆盖。 */
        const val DEFAULT_MAX_ENTRIES: Int = 96
    }
}
