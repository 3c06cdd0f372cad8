/*
 * Derives length and depth range of a line's depth spans, taking length from the last span's end.
 * Builds two views of one line's tube items from their polylines: a profile of contiguous distance
 * spans with depths, and a cross-section of pipes near a point chosen by cumulative distance. All
 * lengths are measured in the horizontal x–z plane only. Both share one line filter and one depth
 * rule. The cross-section path relies on the midpoint and nearest-point helpers below. A fixed
 * demo section can also be produced without scene data.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Depth profile along one line.
 *
 * - [spans] — depth spans along the line.
 * - [lineLabel] — the line's label.
 * - [totalM] — end chainage of the last span.
 */
data class DepthProfile(
    val spans: List<DepthSpan>,
    val lineLabel: String,
) {
    val totalM: Double get() = spans.lastOrNull()?.endM ?: 0.0
    /**
     * Empty spans make all three values 0.0.
     */
    val minDepthM: Double get() = spans.minOfOrNull { it.depthM } ?: 0.0
    val maxDepthM: Double get() = spans.maxOfOrNull { it.depthM } ?: 0.0
    val isEmpty: Boolean get() = spans.isEmpty()
}

/**
 * 从场景项重建「起点→终点累计距离 → 深度」剖面，
 * 深度取 meta.depthM，缺失时由节点 y 的平均值恢复。
 */
fun buildDepthProfile(items: List<SceneItem>, lineKey: String): DepthProfile {
    val spans = mutableListOf<DepthSpan>()
    var cum = 0.0
    items.asSequence()
        .filter { it.matchesLine(lineKey) }
        .forEach { it ->
            val total = it.points.zipWithNext().sumOf { (a, b) ->
                hypot(b.x - a.x, b.z - a.z)
            }
            // Zero-length items, including those with fewer than two points, add no span, so every
            // span has positive width and each starts where the previous one ended.
            if (total <= 0.0) return@forEach
            val d = it.itemDepthM()
            spans += DepthSpan(cum, cum + total, d, it.meta?.segmentName.orEmpty())
            cum += total
        }
    return DepthProfile(spans, lineKey)
}

private data class WithGeom(val item: SceneItem, val lengthM: Double, val startM: Double)

/**
 * 取「当前查看位置」（管段纵向累计距离的 [anchorFraction] 处，
 * 默认起点→终点的一半）所在的那根同回路管段，重建其法线方向横截面。
 * 按累计距离找段而非按 X 范围找段。
 */
fun buildCrossSection(
    items: List<SceneItem>,
    lineKey: String,
    anchorFraction: Double = 0.5,
    radiusM: Double = 20.0,
): CrossSection {
    /**
     * Only tubes with at least two points take part; each gets its horizontal length and the
     * running total of earlier lengths in list order, e.g. lengths 4 and 6 give starts 0 and 4.
     */
    val tubes = items
        .filter { it.kind == SceneKind.TUBE && it.points.size >= 2 && it.matchesLine(lineKey) }
        .map { item ->
            val length = item.points.zipWithNext().sumOf { (a, b) ->
                hypot(b.x - a.x, b.z - a.z)
            }
            Triple(item, length, 0.0)
        }
        .let { raw ->
            // 为每段补上累计起点 startM（需要顺序累加）
            var acc = 0.0
            raw.map { (item, len, _) ->
                val withGeom = WithGeom(item, len, acc)
                acc += len
                withGeom
            }
        }
    if (tubes.isEmpty()) return CrossSection(emptyList(), lineKey, 0.0, radiusM)

    /**
     * The floor keeps the total positive even when every tube has zero horizontal length.
     */
    val totalLength = tubes.last().let { it.startM + it.lengthM }.coerceAtLeast(1e-6)
    /**
     * With fraction 0.5 and total 10 the anchor is 5; midpoints 2 and 7 lie 3 and 2 away, so the
     * second tube is picked, and ties keep the earlier one.
     */
    val anchorM = anchorFraction.coerceIn(0.0, 1.0) * totalLength
    // 取中点离 anchorM 最近的一段。
    val anchorSeg = tubes.minByOrNull { seg ->
        val mid = seg.startM + seg.lengthM / 2
        kotlin.math.abs(mid - anchorM)
    } ?: tubes.first()

    /**
     * The centre is the anchor tube's arc-length midpoint, while the cutting direction comes from
     * the straight chord between its first and last points, not from the local segment at the
     * centre.
     */
    val centerWorld = polylineMidpoint(anchorSeg.item.points)
    val a0 = anchorSeg.item.points.first()
    val a1 = anchorSeg.item.points.last()
    val dx = a1.x - a0.x
    val dz = a1.z - a0.z
    /**
     * A closed or degenerate chord is floored to avoid dividing by zero.
     */
    val span = hypot(dx, dz).coerceAtLeast(1e-9)
    // 法线单位向量（水平面）
    val nx = dx / span
    val nz = -(dz / span)

    val pipes = tubes.mapNotNull { seg ->
        val p = nearestPointOnPolyline(seg.item.points, centerWorld) ?: return@mapNotNull null
        val dist = hypot(p.x - centerWorld.x, p.z - centerWorld.z)
        if (dist > radiusM) return@mapNotNull null
        // Signed projection onto the horizontal direction (-dz, dx) normalised, which is
        // perpendicular to the chord, so a pipe on the chord's own line gets zero.
        val offset = (p.x - centerWorld.x) * nz + (p.z - centerWorld.z) * nx
        SectionPipe(
            name = seg.item.meta?.segmentName ?: seg.item.id,
            offsetM = offset,
            depthM = seg.item.itemDepthM(),
            diameterMm = seg.item.meta?.diameterMm,
        )
    }
        // 同名取偏移绝对值最小者
        .groupBy { it.name }
        .mapValues { (_, ps) -> ps.minByOrNull { kotlin.math.abs(it.offsetM) }!! }
        .values
        .sortedBy { it.offsetM }
    /**
     * The reported distance is the anchor tube's midpoint mileage, not the exact anchorM.
     */
    return CrossSection(pipes, lineKey, anchorSeg.startM + anchorSeg.lengthM / 2, radiusM)
}

/** 场景项是否为属于指定回路的管段（优先 meta.lineKey，否则按名称前缀） */
private fun SceneItem.matchesLine(lineKey: String): Boolean {
    if (kind != SceneKind.TUBE) return false
    // An exact lineKey match wins; otherwise the name must start with the key plus a hyphen, so
    // key A matches A-1 but not AB-1.
    if (meta?.lineKey == lineKey) return true
    return meta?.segmentName?.startsWith("$lineKey-") == true
}

/**
 * Uses meta.depthM if set, else the mean of negated y; an empty point list averages to NaN and
 * falls back to 0, and negative results clamp to 0.
 */
private fun SceneItem.itemDepthM(): Double =
    (meta?.depthM ?: points.map { -it.y }.average().takeUnless { it.isNaN() } ?: 0.0)
        .coerceAtLeast(0.0)

/** 折线按累计弧长的中点坐标 */
private fun polylineMidpoint(points: List<SceneSpan3>): SceneSpan3 {
    val total = points.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.z - a.z) }
    var remain = total / 2.0
    for ((a, b) in points.zipWithNext()) {
        val len = hypot(b.x - a.x, b.z - a.z)
        // Subtracts segment lengths until the remaining half fits, then interpolates all three
        // coordinates; lengths 3 and 7 leave 2 in the second segment, so t = 2/7.
        if (remain <= len && len > 1e-9) {
            val t = (remain / len).coerceIn(0.0, 1.0)
            return SceneSpan3(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t,
            )
        }
        remain -= len
    }
    // Reached with a single point or a zero total length; the last point is returned as is.
    return points.last()
}

/** 点到折线的最近点（水平面近似） */
private fun nearestPointOnPolyline(points: List<SceneSpan3>, p: SceneSpan3): SceneSpan3? {
    var best: SceneSpan3? = null
    var bestDist = Double.MAX_VALUE
    for ((a, b) in points.zipWithNext()) {
        val vx = b.x - a.x
        val vz = b.z - a.z
        val l2 = vx * vx + vz * vz
        // Projects p onto the segment horizontally with t clamped to it; a zero-length segment
        // uses its start. y is interpolated at the same t but ignored for distance.
        val t = if (l2 <= 1e-12) 0.0
        else (((p.x - a.x) * vx + (p.z - a.z) * vz) / l2).coerceIn(0.0, 1.0)
        val cx = a.x + vx * t
        val cy = a.y + (b.y - a.y) * t
        val cz = a.z + vz * t
        val d = hypot(cx - p.x, cz - p.z)
        if (d < bestDist) {
            bestDist = d
            best = SceneSpan3(cx, cy, cz)
        }
    }
    // Null only when there are fewer than two points.
    return best
}

/**
 * 内置「示例剖面」：按给定排布生成示意管段，标签提示待现场填写。
 */
fun demoCrossSection(
    pattern: TrenchDemoPattern,
    count: Int = 5,
    spacingM: Double = 1.0,
): CrossSection {
    // Count is clamped to 1..10, and diameters cycle through the five sizes.
    val c = count.coerceIn(1, 10)
    val sizes = listOf(120, 150, 185, 240, 300)
    val pipes = when (pattern) {
        // Offsets are centred on zero: five pipes at 1 m spacing sit at -2, -1, 0, 1, 2.
        TrenchDemoPattern.PARALLEL -> (0 until c).map { i ->
            SectionPipe(
                name = "${i + 1}#电缆",
                offsetM = (i - (c - 1) / 2.0) * spacingM,
                depthM = 1.2,
                diameterMm = sizes[i % sizes.size],
            )
        }
        // All share offset 0, each layer 0.8 m deeper: 0.8, 1.6, 2.4 and so on.
        TrenchDemoPattern.STACKED -> (0 until c).map { i ->
            SectionPipe(
                name = "第${i + 1}层电缆",
                offsetM = 0.0,
                depthM = 0.8 + i * 0.8,
                diameterMm = sizes[i % sizes.size],
            )
        }
        TrenchDemoPattern.MIXED -> {
            // The upper row takes the larger half: five pipes split 3 over 2, upper offsets -1, 0,
            // 1 at 1 m spacing.
            val upper = (c + 1) / 2
            val lower = c - upper
            val u = (0 until upper).map { i ->
                SectionPipe(
                    "并排${i + 1}#电缆",
                    (i - (upper - 1) / 2.0) * spacingM,
                    1.0,
                    sizes[i % sizes.size],
                )
            }
            // Half spacing, with sizes continuing after the upper row; for five pipes it sits at
            // -0.25 and 0.25 with 240 and 300 mm.
            val d = (0 until lower).map { i ->
                SectionPipe(
                    "下层${i + 1}#电缆",
                    (i - (lower - 1) / 2.0) * spacingM * 0.5,
                    1.9,
                    sizes[(i + upper) % sizes.size],
                )
            }
            u + d
        }
    }
    return CrossSection(
        pipes = pipes,
        lineLabel = "示例剖面（待现场填写）",
        anchorChainageM = 0.0,
        radiusM = 0.0,
    )
}
