/*
 * Maps a place name to one node id using a key table built once from each node's id, name and
 * aliases, plus "circuit::name" keys for nodes outside the shared circuit. resolve tries an exact
 * id first, then the table. It narrows candidates to the requested circuit when any match, then
 * breaks ties by rank and id, so the same input always yields the same id.
 */
package com.galvevan.core.domain.navigation

/**
 * 地点名 → 节点 id 解析（纯逻辑）。
 *
 * 构建期由图的 id/name/aliases 建词典（含 "circuit::name" 命名空间键），[resolve] 把地点名映为**唯一**
 * `NavNode` id；解析不到 → null。多候选时按 (circuit 匹配优先, shared 次之, id 字典序) 确定性选一。
 */
class NodeNameResolver private constructor(private val graph: NavigationGraph) {

    private val byId: Map<String, NavNode> = graph.nodes.associateBy { it.id }
    /**
     * Every id stored here comes from graph.nodes, so the byId.getValue calls in resolve and rank
     * always find a node.
     */
    private val byKey: Map<String, List<String>> = buildIndex(graph)

    /**
     * 解析 [name] 为节点 id。**先按 id 直查**，再按名查；名不解析 → null。
     * [circuit] 非空时优先取同 circuit 节点（无同 circuit 候选则保留全部候选）。
     */
    fun resolve(name: String, circuit: String? = null): String? {
        val key = name.trim()
        if (key.isEmpty()) return null
        // 先按 id 直查。
        byId[key]?.let { return it.id }
        val candidates = byKey[key] ?: return null
        val pool = if (circuit != null) {
            // If circuit "a" has candidates, only those remain and all rank 0, so the lexically
            // smallest id wins. Otherwise shared nodes rank ahead of the rest.
            candidates.filter { byId.getValue(it).circuit == circuit }.ifEmpty { candidates }
        } else {
            candidates
        }
        // 确定性决胜：按 (circuit 匹配优先, shared 次之, id 字典序) 选最小。
        return pool.minWithOrNull(compareBy<String> { rank(it, circuit) }.thenBy { it })
    }

    private fun rank(id: String, circuit: String?): Int {
        val c = byId.getValue(id).circuit
        return when {
            circuit != null && c == circuit -> 0
            c == "shared" -> 1
            else -> 2
        }
    }

    companion object {
        fun from(graph: NavigationGraph): NodeNameResolver = NodeNameResolver(graph)

        /** id 直键 + 裸 name/alias 全局键 + circuit 命名空间键。 */
        private fun buildIndex(graph: NavigationGraph): Map<String, List<String>> {
            val index = LinkedHashMap<String, MutableList<String>>()
            fun add(key: String, id: String) {
                // Blank names or aliases produce no key. The query side is trimmed, but stored
                // keys are not.
                if (key.isEmpty()) return
                index.getOrPut(key) { mutableListOf() }.add(id)
            }
            for (node in graph.nodes) {
                // id 直键。
                add(node.id, node.id)
                // 裸名 / 别名：全局键；非 shared 节点另加 circuit 命名空间键。
                add(node.name, node.id)
                if (node.circuit != "shared") add("${node.circuit}::${node.name}", node.id)
                for (alias in node.aliases) {
                    add(alias, node.id)
                    if (node.circuit != "shared") add("${node.circuit}::$alias", node.id)
                }
            }
            // distinct drops the repeat when a node's name equals its id or one of its aliases.
            return index.mapValues { (_, ids) -> ids.distinct() }
        }
    }
}
