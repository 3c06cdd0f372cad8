/*
 * Works out, with pure math, which ground area the preview camera sees and which map tiles to lay
 * there. visibleSceneRect casts nine viewport rays onto the ground and bounds their hits, and
 * clipToCoverage intersects that box with a square around the scene bounds. zoomWithinBudget
 * lowers the zoom until the planner's result is no longer capped. planVisibleTiles then returns
 * tiles ordered by distance from the rect centre, and tileQuad gives each tile's flat ground
 * corners. No state is kept between calls.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.geo.TileId
import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.preview.pickGround
import com.galvevan.core.domain.preview.screenToRay
import com.galvevan.core.domain.scene3d.SceneBounds
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.map.BasemapTilePlanner
import com.galvevan.core.map.SceneGeoFrame
import kotlin.math.max
import kotlin.math.min

/**
 * 底图地面几何的纯数学（视口感知版）：视线×地面射线求交得"镜头真正看到的地面
 * 矩形"→在场景网格上枚举可见 [TileId] 集合。
 *
 * - 射线与地面的交点不足两个时，退回以相机目标为中心的保护带正方形。
 * - 纯 JVM：GL 侧只消费结果。
 */
object GroundBasemapGeometry {

    /** 可见矩形最小半边长（米），也是保护带半边长的下限。 */
    const val MIN_HALF_M: Double = 20.0

    /** 单瓦片放大上限。 */
    const val MAX_TILE_MAGNIFICATION: Double = 3.0

    /**
     * 保护带半边长 = 相机视距 × 此倍：各地面交点被夹进目标点 ± 保护带，
     * 防视线近地平线时交点飞到无穷远。
     */
    const val MAX_EXTENT_FACTOR: Double = 6.0

    /** 视口采样比例：横竖各取 0/0.5/1，共九条射线。 */
    private val SAMPLES = doubleArrayOf(0.0, 0.5, 1.0)

    /**
     * 镜头真正看到的地面矩形（场景坐标）：视口九采样逐条射线求地面交点取包围盒，
     * 各点夹进 [target ± 保护带]；命中少于两点时整框退化为保护带正方形。
     */
    fun visibleSceneRect(
        camera: PreviewCamera,
        viewportW: Double,
        viewportH: Double,
    ): BasemapTilePlanner.SceneRect {
        // Fails fast, because the sample rays are built from fractions multiplied by these sizes.
        require(viewportW.isFinite() && viewportW > 0 && viewportH.isFinite() && viewportH > 0) {
            "视口尺寸必须为正有限值: ${viewportW}x$viewportH"
        }
        val cx = camera.target.x
        val cz = camera.target.z
        // Guard half-width: a 50 m view distance gives 300 m, while 2 m gives 12 m, which is
        // raised to the 20 m floor.
        val span = (camera.distanceM * MAX_EXTENT_FACTOR).coerceAtLeast(MIN_HALF_M)
        var minX = Double.MAX_VALUE
        var maxX = -Double.MAX_VALUE
        var minZ = Double.MAX_VALUE
        var maxZ = -Double.MAX_VALUE
        var hits = 0
        for (sx in SAMPLES) {
            for (sy in SAMPLES) {
                // Rays for which pickGround yields null are skipped and do not count as hits.
                val hit = pickGround(
                    camera.screenToRay(sx * viewportW, sy * viewportH, viewportW, viewportH),
                    0.0,
                ) ?: continue
                hits++
                minX = min(minX, hit.x); maxX = max(maxX, hit.x)
                minZ = min(minZ, hit.z); maxZ = max(maxZ, hit.z)
            }
        }
        // Zero or one hit cannot span a box, so the guard square around the camera target is
        // returned.
        if (hits < 2) {
            return BasemapTilePlanner.SceneRect(cx - span, cz - span, cx + span, cz + span)
        }
        // 各点钳进相机目标 ± span 保护带。
        val loX = cx - span
        val hiX = cx + span
        val loZ = cz - span
        val hiZ = cz + span
        // For example, a near-horizon hit at x=5000 with the target at 0 and span 300 is pulled
        // back to 300.
        minX = minX.coerceIn(loX, hiX); maxX = maxX.coerceIn(loX, hiX)
        minZ = minZ.coerceIn(loZ, hiZ); maxZ = maxZ.coerceIn(loZ, hiZ)
        val mx = (minX + maxX) / 2.0
        val mz = (minZ + maxZ) / 2.0
        // The floor keeps the midpoint fixed: a clamped box 10 m wide becomes 40 m wide around the
        // same centre.
        val hwx = max((maxX - minX) / 2.0, MIN_HALF_M)
        val hwz = max((maxZ - minZ) / 2.0, MIN_HALF_M)
        return BasemapTilePlanner.SceneRect(mx - hwx, mz - hwz, mx + hwx, mz + hwz)
    }

    /**
     * 覆盖矩形（正方）：半边长=(包络半径×1.05+0.5)×[marginFactor]。
     * 宽/深非有限值或包络为零时返回 null。
     */
    fun coverageRect(
        bounds: SceneBounds,
        marginFactor: Double = COVERAGE_MARGIN_FACTOR,
    ): BasemapTilePlanner.SceneRect? {
        if (!bounds.widthM.isFinite() || !bounds.depthM.isFinite()) return null
        val extent = max(bounds.widthM, bounds.depthM)
        if (extent <= 0.0) return null
        // Example: 100×60 bounds give extent 100, so half = (50×1.05+0.5)×1.15 = 53×1.15 = 60.95.
        val half = (extent / 2.0 * 1.05 + 0.5) * marginFactor
        val cx = bounds.center.x
        val cz = bounds.center.z
        return BasemapTilePlanner.SceneRect(cx - half, cz - half, cx + half, cz + half)
    }

    /** 可见矩形与覆盖矩形的交；无边界、无覆盖或交为空时返回 null。 */
    fun clipToCoverage(
        visible: BasemapTilePlanner.SceneRect,
        bounds: SceneBounds?,
    ): BasemapTilePlanner.SceneRect? {
        // Null bounds and degenerate bounds both return null here, the same result as an empty
        // intersection.
        val cap = bounds?.let { coverageRect(it) } ?: return null
        return intersect(visible, cap)
    }

    /**
     * 两个轴对齐矩形的交：空交/零宽交返回 null。
     */
    fun intersect(
        a: BasemapTilePlanner.SceneRect,
        b: BasemapTilePlanner.SceneRect,
    ): BasemapTilePlanner.SceneRect? {
        val minX = max(a.minX, b.minX)
        val maxX = min(a.maxX, b.maxX)
        val minZ = max(a.minZ, b.minZ)
        val maxZ = min(a.maxZ, b.maxZ)
        // Touching edges count as empty: a rect ending at x=10 and one starting at x=10 give null.
        if (maxX <= minX || maxZ <= minZ) return null
        return BasemapTilePlanner.SceneRect(minX, minZ, maxX, maxZ)
    }

    /**
     * 从 [wantedZoom] 逐级下降，直到规划不再被 [maxTiles] 封顶或降到 [minZoom]。
     */
    fun zoomWithinBudget(
        frame: SceneGeoFrame,
        rect: BasemapTilePlanner.SceneRect,
        wantedZoom: Int,
        maxTiles: Int,
        minZoom: Int = 0,
    ): Int {
        var z = wantedZoom
        // Each step re-runs the full plan. The loop returns the first uncapped level, or minZoom
        // even if that level is still capped. A wantedZoom at or below minZoom is returned
        // unchanged.
        while (z > minZoom && BasemapTilePlanner.plan(frame, rect, z, maxTiles).capped) z--
        return z
    }

    /** 一张瓦片在场景坐标的四角（plane=0）。 */
    fun tileQuad(frame: SceneGeoFrame, tile: TileId): List<SceneSpan3> =
        BasemapTilePlanner.tileSceneCorners(frame, tile).map { SceneSpan3(it.first, 0.0, it.second) }

    /** 在可见矩形内按层级铺瓦片，按到中心的距离排序。 */
    fun planVisibleTiles(
        frame: SceneGeoFrame,
        rect: BasemapTilePlanner.SceneRect,
        zoom: Int,
        maxTiles: Int,
    ): List<TileId> {
        // The capped flag is dropped here, so a capped plan is returned as is. Call
        // zoomWithinBudget first if the full tile set is required.
        val tiles = BasemapTilePlanner.plan(frame, rect, zoom, maxTiles).tiles
        return BasemapTilePlanner.orderByCenterDistance(frame, rect, tiles)
    }

    /** [coverageRect] 的默认余量倍数。 */
    const val COVERAGE_MARGIN_FACTOR: Double = 1.15
}
