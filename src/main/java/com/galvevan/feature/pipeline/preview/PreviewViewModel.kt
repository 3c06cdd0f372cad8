/*
 * Pure helpers for preview scene items: they widen tube items into offset copies, read a kV level
 * from a circuit name, and pick a colour from that nullable level.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.domain.preview.shiftPolylineXZ
import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3

/**
 * 对每条至少含两个点的管类 [SceneKind.TUBE] 在 XZ 平面按 -2..2 平移出 5 份复制，
 * 宽度分别对应 120 / 150 / 185 / 240 / 300（mm）[SceneItem.width]（= mm/2000）。
 * 非管类场景项原样保留，复制出的管线追加在其后。
 */
internal fun expandTrenchDemo(items: List<SceneItem>): List<SceneItem> {
    val tubes = items.filter { it.kind == SceneKind.TUBE && it.points.size >= 2 }
    // When there is no valid tube, the input is returned untouched. Otherwise, tube items with
    // fewer than two points appear in neither filtered list, so they drop out.
    if (tubes.isEmpty()) return items
    val widthsMm = listOf(120, 150, 185, 240, 300)
    val widthsMeters = widthsMm.map { it.toDouble() / 2000.0 }
    val offsets = listOf(-2.0, -1.0, 0.0, 1.0, 2.0)
    val expanded = buildList<SceneItem> {
        tubes.forEach { tube ->
            offsets.forEachIndexed { index, offset ->
                val polyline = tube.points.map { Triple(it.x, it.y, it.z) }
                val shifted = polyline.shiftPolylineXZ(offset)
                add(
                    tube.copy(
                        id = if (index == 0) tube.id else "${tube.id}#$index",
                        points = shifted.map { (x, y, z) -> SceneSpan3(x, y, z) },
                        width = widthsMeters[index]
                    )
                )
            }
        }
    }
    val others = items.filter { it.kind != SceneKind.TUBE }
    return others + expanded
}

/**
 * 从线路名称中提取电压等级（形如「10千伏」「35kV」），取整后返回 kV 数值；
 * 未匹配时 [medium] 为 "ELECTRIC" 返回 10，否则返回 null。
 */
internal fun inferVoltageKv(circuit: String?, medium: String?): Int? {
    val json = circuit.orEmpty()
    val match = Regex("""(\d+(?:\.\d+)?)\s*(?:千伏|kV|KV)""").find(json)
    // Only the first match counts. "10.5千伏" gives 10.5, which is truncated to 10, and lowercase
    // "kv" does not match.
    if (match != null) return match.groupValues[1].toDoubleOrNull()?.toInt()
    return if (medium == "ELECTRIC") 10 else null
}

/** 按电压等级取颜色（ARGB）：≥35kV 橙红、≥10kV 琥珀、≥1kV 浅蓝、更低为蓝，未知为灰。 */
internal fun voltageColorArgb(voltageKv: Int?): Int = when {
    // Branches are checked from the top down, so 35 gets the ≥35 colour rather than the ≥10 one.
    // Zero and negative values reach the last branch.
    voltageKv == null -> 0xFF9E9E9E.toInt()
    voltageKv >= 35 -> 0xFFFF7043.toInt()
    voltageKv >= 10 -> 0xFFFFC107.toInt()
    voltageKv >= 1 -> 0xFF4FC3F7.toInt()
    else -> 0xFF29B6F6.toInt()
}
