/*
 * Holds a fixed list of candidates, created through of, and answers queries with a linear scan
 * over it. Every query is trimmed and lowercased once, and then rankOf gives each candidate a
 * score from 0 to 3 or NO_MATCH. search keeps the scored candidates, sorts them by score and
 * applies the limit, while matches uses the same scoring for a single candidate, so the two always
 * agree.
 */
package com.galvevan.core.domain.search

/**
 * [PointCandidate] 的搜索索引：提供模糊搜索与单个候选的匹配判定。
 *
 * 结果按相关度排序（名称或编号精确 > 前缀 > 包含 > 类型名包含），平局保持输入原序。
 */
class PointSearchIndex private constructor(private val candidates: List<PointCandidate>) {
    val size: Int get() = candidates.size

    /** 判定单个候选是否匹配 [query]（空白串恒为 true）。 */
    fun matches(candidate: PointCandidate, query: String): Boolean = rankOf(candidate, normalize(query)) != NO_MATCH

    /**
     * 搜索：空白 query 返回全部候选；否则返回命中候选（按相关度排序），可选上限 [limit]。
     *
     * @param query 搜索词，自动 trim
     * @param limit 最大返回数；<=0 不限制
     */
    fun search(query: String, limit: Int = Int.MAX_VALUE): List<PointCandidate> {
        val q = normalize(query)
        // A blank query skips ranking and returns the candidates in input order, still cut to the
        // limit.
        if (q.isEmpty()) return candidates.takeLimit(limit)

        val ranked = ArrayList<Ranked>()
        for (candidate in candidates) {
            val rank = rankOf(candidate, q)
            if (rank != NO_MATCH) ranked.add(Ranked(rank, candidate))
        }
        // For example, scores [2, 0, 2] produce the order second, first, third.
        ranked.sortBy { it.rank } // stable：平局保持输入顺序
        return ranked.map { it.candidate }.takeLimit(limit)
    }

    private fun rankOf(candidate: PointCandidate, q: String): Int {
        // Returning 0 here is what makes matches report true for a blank query.
        if (q.isEmpty()) return 0
        val name = candidate.name.lowercase()
        val code = candidate.code?.lowercase()
        return when {
            // The first true branch wins, so an exact code match outranks a name prefix; with q
            // "v1", name "V1" scores 0, "V12" scores 1 and "AV1" scores 2.
            name == q || code == q -> 0 // 完全命中
            name.startsWith(q) || code?.startsWith(q) == true -> 1 // 前缀
            name.contains(q) || code?.contains(q) == true -> 2 // 包含
            // The display name is not lowercased; a query such as "阀" gives every VALVE candidate
            // score 3.
            candidate.type.displayName.contains(q) -> 3 // 类型
            else -> NO_MATCH
        }
    }

    companion object {
        private const val NO_MATCH = -1

        /** 以候选列表构建索引（建一次反复查询）。 */
        fun of(candidates: List<PointCandidate>): PointSearchIndex = PointSearchIndex(candidates)

        private fun normalize(query: String): String = query.trim().lowercase()

        /**
         * For size 10, limit 3 returns the first three; a limit of 0 or less, or one at or above
         * size, returns the whole list unchanged.
         */
        private fun List<PointCandidate>.takeLimit(limit: Int): List<PointCandidate> = if (limit <= 0 || limit >= size) this else subList(0, limit)
    }

    private class Ranked(val rank: Int, val candidate: PointCandidate)
}
