/*
 * Builds a transverse cross-section by cutting every span's plan polyline with a line through a
 * centre point and turning each hit into a circle placed by its offset along that line and its
 * depth. The single entry point normalises the direction, scans each segment, drops hits beyond
 * the half-length, sorts the circles, and then derives the bounds and fit from them. emptyView
 * supplies the degenerate result both for a zero direction and for no hits. No state is kept
 * between calls.
 */
package com.galvevan.core.domain.section

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * 横断面（transverse）纯计算：用过 [at] 的 `center`、沿 bisector 方向的切线与各管段
 * polyline 求交，得到一组 `(offset, depth, diameter)` 圆，装配为 [SectionViewData]。
 *
 * ## 算法
 *
 * ```text
 * 输入: (center, bisectorDir, corridorWidthM, spans, corridorHalfWidthM)
 *
 * 单位化 bisectorDir 到 dHat（零向量直接给空 SectionViewData）
 * offsetDir = perp(dHat) = (-dHat.y, dHat.x)
 *
 * half = max(corridorWidthM, 0) / 2
 * 对每个 span 的 polylineM 逐段：
 *   dA / dB = 两端点在 offsetDir 上的投影（到切线的有符号距离）；
 *   dA·dB < 0 → 取线性插值的交点；
 *   否则 |dA| ≤ half 且 |dA| ≤ |dB| → 取 a；
 *   否则 |dB| ≤ half → 取 b；
 *   否则本段无交点。
 *   交点沿 dHat 的投影即 offset；|offset| > corridorHalfWidthM 的丢弃。
 *
 * SectionCircle 的字段：
 *   offsetM   = 交点沿 dHat 的投影,
 *   depthM    = span.depthM,
 *   diameterM = span.diameterM,
 *   name      = span.name,
 *   medium    = span.medium.
 *
 * 结果按 (depthM, offsetM, name) 排序。
 *
 * SectionBounds：
 *   startM  = min(offsetM − diameterM / 2)
 *   endM    = max(offsetM + diameterM / 2)
 *   bottomY = 0
 *   topY    = max(0, depthM + diameterM / 2)，为 0 时取 1
 * ```
 */
object TransverseSection {

    /** 沿切线方向的默认采样半长（米）。 */
    const val DEFAULT_CORRIDOR_HALF_WIDTH_M: Double = 20.0

    /**
     * 把 [spans] 与过 [center]、沿 [bisectorDir] 的切线求交，装配为一份 [SectionViewData]。
     *
     * @param center 采样中心
     * @param bisectorDir 切线方向（**未单位化**——函数内部单位化；零向量 → 空体）
     * @param corridorWidthM 切线两侧的容差宽度（米，沿 bisectorDir 法向）；端点到切线距离不超过一半时也计入
     * @param corridorHalfWidthM 沿 bisectorDir 的采样半长（米），超出的交点丢弃
     */
    fun at(
        center: PlanPoint2,
        bisectorDir: PlanPoint2,
        corridorWidthM: Double,
        spans: List<SectionSpan>,
        corridorHalfWidthM: Double = DEFAULT_CORRIDOR_HALF_WIDTH_M,
    ): SectionViewData {
        val mag = hypot(bisectorDir.xM, bisectorDir.yM)
        // A zero direction cannot be normalised, so the empty view is returned before anything is
        // divided by mag.
        if (mag <= 0.0) return emptyView()
        val dHatX = bisectorDir.xM / mag
        val dHatY = bisectorDir.yM / mag
        // perp(dHat) = (-dHatY, +dHatX)：点在此方向上的投影即到切线的有符号距离
        val offsetDirX = -dHatY
        val offsetDirY = dHatX
        // A negative corridor width clamps to zero, so only strict crossings or endpoints lying
        // exactly on the line can match; for example, width 1 gives halfWidth 0.5.
        val halfWidth = max(corridorWidthM, 0.0) / 2.0

        val circles = ArrayList<SectionCircle>()
        spans.forEach { span ->
            val poly = span.polylineM
            // A polyline with fewer than two points gives an empty range and adds no circles.
            var prevHit = false
            for (i in 0 until poly.size - 1) {
                val a = poly[i]
                val b = poly[i + 1]
                val dA = (a.xM - center.xM) * offsetDirX + (a.yM - center.yM) * offsetDirY
                val dB = (b.xM - center.xM) * offsetDirX + (b.yM - center.yM) * offsetDirY
                val crossing: PlanPoint2? = when {
                    // Opposite signs mean the segment strictly straddles the line, and t is the
                    // fraction of the way from a: dA = 2 and dB = -6 give t = 2 / 8 = 0.25. The
                    // product is not negative when either distance is zero, so the denominator is
                    // never zero here.
                    dA * dB < 0.0 -> {
                        val t = dA / (dA - dB)
                        PlanPoint2(a.xM + (b.xM - a.xM) * t, a.yM + (b.yM - a.yM) * t)
                    }
                    // Without a strict crossing, the endpoint nearer the line is chosen if it lies
                    // within halfWidth; an endpoint exactly on the line (d = 0) always passes.
                    abs(dA) <= halfWidth && abs(dA) <= abs(dB) -> a
                    abs(dB) <= halfWidth -> b
                    else -> null
                }
                // A shared vertex within halfWidth already produced the previous segment's hit.
                val sharedVertex = prevHit && abs(dA) <= halfWidth
                prevHit = crossing != null
                val cross = crossing?.takeUnless { sharedVertex } ?: continue
                // Projecting onto the unit direction gives the signed position along the cut line,
                // which becomes offsetM.
                val distance =
                    (cross.xM - center.xM) * dHatX + (cross.yM - center.yM) * dHatY
                if (abs(distance) > corridorHalfWidthM) continue
                circles += SectionCircle(
                    offsetM = distance,
                    depthM = span.depthM,
                    diameterM = span.diameterM,
                    name = span.name,
                    medium = span.medium,
                )
            }
        }

        // Sorting by depth, then offset, then name gives a deterministic order even when spans
        // share depth and position.
        val sorted = circles.sortedWith(
            compareBy({ it.depthM }, { it.offsetM }, { it.name }),
        )
        if (sorted.isEmpty()) return emptyView()

        // Infinities seed the min/max scan; the empty check above ensures at least one circle
        // replaces them.
        var startM = Double.POSITIVE_INFINITY
        var endM = Double.NEGATIVE_INFINITY
        var topY = 0.0
        // Each circle widens the extent by its radius: offset 3 and diameter 1 give 2.5 to 3.5,
        // and depth 2 raises topY to 2.5.
        for (c in sorted) {
            val r = c.diameterM / 2.0
            if (c.offsetM - r < startM) startM = c.offsetM - r
            if (c.offsetM + r > endM) endM = c.offsetM + r
            if (c.depthM + r > topY) topY = c.depthM + r
        }
        // 高度为 0 时给 1m 保底高度
        val safeTopY = if (topY <= 0.0) 1.0 else topY
        val bounds = SectionBounds(startM, endM, minYM = 0.0, maxYM = safeTopY)
        return SectionViewData(
            kind = SectionKind.TRANSVERSE,
            circles = sorted,
            boundsM = bounds,
            fit = SectionViewData.fitOf(bounds),
        )
    }

    /** 空/零向量入参的退化体：TRANSVERSE + 全零 bounds。 */
    private fun emptyView(): SectionViewData {
        val bounds = SectionBounds(0.0, 0.0, 0.0, 0.0)
        return SectionViewData(
            kind = SectionKind.TRANSVERSE,
            boundsM = bounds,
            fit = SectionViewData.fitOf(bounds),
        )
    }
}
