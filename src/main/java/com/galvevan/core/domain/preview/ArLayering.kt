/*
 * Builds the layered AR overlay data: it turns depths into sink amounts, lays out a square ground
 * grid around a center, gates the ground projections, and picks the depth bubble labels shown on
 * screen. Each builder first checks ArLayeringConfig.enabled plus its own visibility switch. It
 * returns an empty list when either switch is off or when the geometry input is non-finite or out
 * of range.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneSpan3
import java.util.Locale
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min

/** 屏上深度气泡上限。 */
const val AR_MAX_DEPTH_BUBBLES: Int = 3

// 网格半线条数硬顶：防调用方传极大 extent、比值仍有限时 floor 给出超大条数致内存耗尽。
private const val MAX_GRID_HALF_LINES = 64

/** 把深度 (m) 映成沉降量（恒 ≥0）：非有限 / ≤0 → 0（不下沉）。 */
fun depthSinkM(depthM: Double): Double =
    if (depthM.isFinite() && depthM > 0.0) depthM else 0.0

/** 沉降目标 Y（地面 Y 下沉对应深度；非法深度 → 地面）。 */
fun depthSinkY(depthM: Double, groundY: Double = 0.0): Double = groundY - depthSinkM(depthM)

/**
 * 地平网格线段。分层关闭 / 网格关闭 / 非法几何输入 → 空；
 * 半线条数 = floor(半径/间距)，硬顶 [MAX_GRID_HALF_LINES]（防超大覆盖内存耗尽）。
 */
fun groundGridSegments(
    config: ArLayeringConfig,
    centerX: Double,
    centerZ: Double,
    extentM: Double,
    groundY: Double = 0.0,
): List<Pair<SceneSpan3, SceneSpan3>> {
    if (!config.enabled || !config.groundGridVisible) return emptyList()
    // 非法中心 / 地面高度 → 空
    if (!centerX.isFinite() || !centerZ.isFinite() || !groundY.isFinite()) return emptyList()
    // 覆盖跨度须有限且 > 0
    if (!extentM.isFinite() || extentM <= 0.0) return emptyList()
    val halfRaw = extentM / 2.0
    // 间距须有限且 > 0（无穷/NaN/≤0 → 空）
    val s = config.gridSpacingM
    if (!s.isFinite() || s <= 0.0) return emptyList()
    // For example, extent 23 with spacing 5 gives halfRaw 11.5 and half = floor(2.3) = 2. The
    // lines then sit at offsets −10 to 10, while each line still spans the full ±11.5, so the
    // outermost lines stop short of the border.
    val half = min(floor(halfRaw / s).toInt(), MAX_GRID_HALF_LINES)
    val minX = centerX - halfRaw
    val maxX = centerX + halfRaw
    val minZ = centerZ - halfRaw
    val maxZ = centerZ + halfRaw
    // The capacity is exact: 2·half+1 lines along each axis.
    val out = ArrayList<Pair<SceneSpan3, SceneSpan3>>((half * 2 + 1) * 2)
    for (i in -half..half) {
        val x = centerX + i * s
        out += SceneSpan3(x, groundY, minZ) to SceneSpan3(x, groundY, maxZ)
    }
    for (i in -half..half) {
        val z = centerZ + i * s
        out += SceneSpan3(minX, groundY, z) to SceneSpan3(maxX, groundY, z)
    }
    return out
}

/** 分层投影：仅 enabled + projectionVisible 时投影，否则空。 */
fun layeredProjectionSegments(
    config: ArLayeringConfig,
    items: List<SceneItem>,
    groundY: Double = 0.0,
): List<Pair<SceneSpan3, SceneSpan3>> =
    if (!config.enabled || !config.projectionVisible) emptyList() else projectionSegments(items, groundY)

/**
 * 深度气泡文案：非法 0 / NaN / 负 / ∞ → 「埋深 —」；有效 → 「埋深 x.xm」（1 位小数，Locale.US）。
 */
fun depthBubbleText(depthM: Double): String {
    if (!depthM.isFinite() || depthM <= 0.0) return "埋深 —"
    // Locale.US keeps the decimal separator a dot whatever the device locale is, so a depth of
    // 1.26 shows as "1.3".
    val v = String.format(Locale.US, "%.1f", depthM)
    return "埋深 ${v}m"
}

/**
 * 选屏上深度气泡：enabled false / bubbleVisible false → 空；
 * 上限 [AR_MAX_DEPTH_BUBBLES]（取 min(maxBubbles,3)）；仅合法（visible && 有限 depth>0 && 有限屏坐标与距离）候选，
 * 先按 distance 再按 itemId 稳定；屏上分离阻断（后选与已选屏距 < separation → 跳过）。
 */
fun selectDepthBubbles(config: ArLayeringConfig, candidates: List<DepthBubbleCandidate>): List<DepthBubble> {
    if (!config.enabled || !config.bubbleVisible) return emptyList()
    // A maxBubbles value above 3 is cut to 3, and zero or a negative value yields no bubbles.
    val cap = min(config.maxBubbles, AR_MAX_DEPTH_BUBBLES)
    if (cap <= 0) return emptyList()
    // 非法分离阈值（NaN/∞/负）→ 安全值 0
    val sep = if (!config.bubbleMinSeparationPx.isFinite() || config.bubbleMinSeparationPx <= 0.0) {
        0.0
    } else {
        config.bubbleMinSeparationPx
    }
    val eligible = candidates
        .asSequence()
        .filter { it.visible && it.depthM.isFinite() && it.depthM > 0.0 &&
            it.screenX.isFinite() && it.screenY.isFinite() && it.distanceM.isFinite() }
        .sortedWith(compareBy({ it.distanceM }, { it.itemId }))
        .toList()
    val chosen = ArrayList<DepthBubble>(cap)
    for (cand in eligible) {
        if (chosen.size >= cap) break
        // With a separation of 72, a candidate at (100,100) is skipped when a chosen bubble sits
        // at (150,140), since hypot(50,40) ≈ 64 < 72. A skipped candidate does not use up the cap.
        // When sep is 0 nothing is ever too close, because a distance is never negative.
        val tooClose = chosen.any { ch ->
            hypot(ch.screenX - cand.screenX, ch.screenY - cand.screenY) < sep
        }
        if (tooClose) continue
        chosen += DepthBubble(cand.itemId, depthBubbleText(cand.depthM), cand.screenX, cand.screenY)
    }
    return chosen
}
