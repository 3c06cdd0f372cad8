/*
 * Builds default node labels from a per-kind prefix, choosing the lowest-numbered label not
 * already taken.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.NodeKind
import java.util.Locale

/** 节点类型对应的名称简称。 */
fun nodeNamePrefix(kind: NodeKind): String = when (kind) {
    NodeKind.WELL -> "井"
    NodeKind.VALVE -> "阀"
    NodeKind.TEE -> "三通"
    NodeKind.MANHOLE -> "人井"
    NodeKind.END -> "端点"
    NodeKind.OTHER -> "点"
}

/** 默认显示名 `<简称>-NNN`：取 [existingNames] 中未占用的最小序号；[areaName] 不参与命名。 */
fun defaultNodeName(kind: NodeKind, areaName: String, existingNames: Set<String>): String {
    val prefix = nodeNamePrefix(kind)
    var n = 1
    while (true) {
        // Locale.US keeps the digits ASCII. Padding is three digits, so numbers past 999 simply
        // grow longer; for example, with {阀-001, 阀-003} taken, a valve gets 阀-002.
        val candidate = String.format(Locale.US, "%s-%03d", prefix, n)
        if (candidate !in existingNames) return candidate
        n++
    }
}
