/*
 * Flattens a route menu into line and section candidates and ranks them against a query. The
 * companion's of builds the entry list once, in menu order, and every call then reads it without
 * changing it. search normalizes the query, scores each entry through rankOf, drops non-matches
 * and stable-sorts by score. matches applies the same scoring to a single entry.
 */
package com.galvevan.core.domain.routemenu

/**
 * 线路搜索索引（纯 Kotlin）。把 [RouteMenu] 摊平为候选，按匹配质量给分、稳定排序。
 *
 * 排序分值（数值越小越靠前）：
 * - 0：名称或所属产线名称完全匹配
 * - 1：名称或所属产线名称前缀匹配
 * - 2：名称或所属产线名称包含匹配
 * - 3：仅副标题包含匹配
 * - -1：不匹配（不入选）
 *
 * 同分项保持 [RouteMenu] 的原始顺序（[sortBy] 稳定）。空/空白查询返回全部候选。
 * 内部用私有 [Ranked] 持有 (rank, entry)。
 */
class RouteSearchIndex private constructor(
    private val entries: List<RouteSearchEntry>,
) {

    /** 该条目是否匹配查询词。 */
    fun matches(entry: RouteSearchEntry, query: String): Boolean =
        rankOf(entry, normalize(query)) != NO_MATCH

    /**
     * 搜索。
     * @param query 查询词（空白 → 返回全部候选，不排序）。
     * @param limit 最大返回条数，默认返回全部匹配。
     */
    fun search(query: String, limit: Int = Int.MAX_VALUE): List<RouteSearchEntry> {
        // Trimming and lowercasing here, together with lowercasing the labels in rankOf, makes
        // matching case-insensitive, so "  Ab " becomes "ab".
        val q = normalize(query)
        // A blank query skips scoring, so every entry comes back in menu order, cut to limit.
        if (q.isEmpty()) return entries.takeLimit(limit)

        val ranked = ArrayList<Ranked>()
        for (entry in entries) {
            val rank = rankOf(entry, q)
            if (rank != NO_MATCH) ranked.add(Ranked(rank, entry))
        }
        // sortBy is stable, so a line and its sections that tie at rank 0 keep their menu order.
        if (ranked.size > 1) ranked.sortBy { it.rank }
        return ranked.map { it.entry }.takeLimit(limit)
    }

    /** 当前索引的候选条目数。 */
    val size: Int get() = entries.size

    /** 计算条目对查询词 [q]（已规范化）的匹配质量；[NO_MATCH] 表示不匹配。 */
    private fun rankOf(entry: RouteSearchEntry, q: String): Int {
        // Only matches reaches this line with a blank query, so a blank query matches every entry,
        // just as search returns everything.
        if (q.isEmpty()) return 0
        val label = entry.label.lowercase()
        val lineLabel = entry.lineLabel.lowercase()
        return when {
            // Each section carries its line's label as lineLabel, so an exact line-name query
            // ranks the line and all its sections 0. For example, q "ab" against label "Abc" fails
            // here but scores 1 on startsWith below.
            label == q || lineLabel == q -> 0
            label.startsWith(q) || lineLabel.startsWith(q) -> 1
            label.contains(q) || lineLabel.contains(q) -> 2
            // A null subtitle never matches.
            entry.subtitle?.lowercase()?.contains(q) == true -> 3
            else -> NO_MATCH
        }
    }

    private class Ranked(val rank: Int, val entry: RouteSearchEntry)

    companion object {
        /** -1：不匹配的内部标记。 */
        private const val NO_MATCH = -1

        /**
         * 由 RouteMenu 构建索引：每条产线 1 条 LINE 候选 + 各线段 1 条 SECTION 候选。
         * 候选顺序与菜单一致（线路 → 线段），搜索时同分项保持该原始顺序。
         */
        fun of(menu: RouteMenu): RouteSearchIndex {
            val out = ArrayList<RouteSearchEntry>()
            for (line in menu.lines) {
                val firstSectionId = line.sections.firstOrNull()?.id
                out.add(
                    RouteSearchEntry(
                        kind = RouteEntryKind.LINE,
                        id = line.id,
                        label = line.label,
                        subtitle = "${line.sections.size} 段",
                        lineLabel = line.label,
                        targetSectionId = firstSectionId,
                    ),
                )
                for (section in line.sections) {
                    out.add(
                        RouteSearchEntry(
                            kind = RouteEntryKind.SECTION,
                            id = section.id,
                            label = section.label,
                            subtitle = section.subtitle,
                            lineLabel = line.label,
                            targetSectionId = section.id,
                        ),
                    )
                }
            }
            return RouteSearchIndex(out)
        }

        private fun normalize(query: String): String = query.trim().lowercase()

        /**
         * A limit of zero or less, or one at least the size, returns the whole list; otherwise the
         * result is a subList view of the first limit entries.
         */
        private fun List<RouteSearchEntry>.takeLimit(limit: Int): List<RouteSearchEntry> =
            if (limit <= 0 || limit >= size) this else subList(0, limit)

    }
}
