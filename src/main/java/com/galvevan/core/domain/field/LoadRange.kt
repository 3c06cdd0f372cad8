/*
 * Builds the load-range status strings for waiting, full loading without a fix, and a located
 * circuit with radius and segment count.
 */
package com.galvevan.core.domain.field

import java.util.Locale

/** "加载范围"文案。 */
object LoadRange {

    /** 等待定位时的文案。 */
    const val WAITING: String = "加载范围：等待定位…"

    /** 无定位、全量加载时的文案。 */
    const val FULL: String = "加载范围：全量（无定位）"

    /**
     * 已定位时的文案。
     *
     * @param circuit 线路（null 或空白→"未归属线路"）
     * @param segmentCount 范围内路径段数
     * @param radiusM 范围半径（米），非有限值或不大于 0 时显示"—"
     */
    fun describe(circuit: String?, segmentCount: Int, radiusM: Double): String {
        val c = circuit?.trim()?.takeIf { it.isNotEmpty() } ?: "未归属线路"
        // Radius uses Locale.US with no decimals, so 149.6 shows as 150.
        val r = if (radiusM.isFinite() && radiusM > 0) "%.0f".format(Locale.US, radiusM) else "—"
        return "加载范围：$c 半径 $r m 内 $segmentCount 段"
    }

    /**
     * 范围内零段时的文案。
     *
     * @param radiusM 范围半径（米）
     */
    fun empty(radiusM: Double): String = describe(null, 0, radiusM)
}
