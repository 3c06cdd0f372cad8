/*
 * Maps latitude and longitude to Web Mercator tile indices, tiles back to degree bounds, and a
 * degree span to a zoom. tileOf feeds its clamped zoom into tileX and tileY, and tileBounds
 * inverts tileY through latOfTileY.
 */
package com.galvevan.core.domain.geo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Pure Mercator / Slippy Map tile math.
 *
 * 标准 XYZ 切片方案：缩放级 z 下，世界投影为 2^z × 2^z 个 256px 瓦片。x 随经度
 * 线性增，y 随纬度按 Mercator 公式计算。本对象只算坐标，不做任何 IO。
 * 缩放级统一 clamp 到 [MIN_ZOOM, MAX_ZOOM] 以避免 2^z 溢出。
 */
object SlippyTiles {

    /** 标准 Slippy Map 瓦片尺寸（像素）。 */
    const val TILE_PX: Int = 256

    /** 支持的最小缩放级（z=0 → 单张图覆盖全地球）。 */
    const val MIN_ZOOM: Int = 0

    /** 支持的最大缩放级。 */
    const val MAX_ZOOM: Int = 22

    /** 纬度投影钳制，避免 Mercator 在 ±90° 处退化为无穷。 */
    const val MAX_LATITUDE: Double = 85.05112878

    /** 给定缩放级 [zoom]，整张世界是 [tileCount(zoom)] × [tileCount(zoom)] 个瓦片。 */
    fun tileCount(zoom: Int): Int = 1 shl clampZoom(zoom)

    /** 把 [zoom] 钳到 [MIN_ZOOM, MAX_ZOOM]，避免 2^z 溢出或出现负数。 */
    private fun clampZoom(zoom: Int): Int = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)

    /**
     * Keeps tan and 1/cos finite in tileY; at MAX_LATITUDE, tileY lands on row 0.
     */
    private fun clampLat(latDeg: Double): Double =
        latDeg.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)

    /** 经度 [lonDeg]（-180..180）→ 瓦片 x 索引（0..2^z-1）。 */
    fun tileX(lonDeg: Double, zoom: Int): Int {
        val n = tileCount(zoom)
        // Example: lon 0 at zoom 1 gives 180/360*2 = 1.0, tile 1. Lon 180 gives n, which the
        // coerce pulls back to n-1.
        val xFloat = (lonDeg + 180.0) / 360.0 * n
        val safe = if (xFloat.isInfinite() || xFloat.isNaN()) 0.0 else xFloat
        return floor(safe).toInt().coerceIn(0, n - 1)
    }

    /**
     * 纬度 [latDeg] → 瓦片 y 索引（北端 y=0，向南递增）。
     *
     * 公式：y_ndc = (1 - ln(tan(φ) + 1/cos(φ)) / π) / 2，scaled by 2^z。
     */
    fun tileY(latDeg: Double, zoom: Int): Int {
        val n = tileCount(zoom)
        val latRad = clampLat(latDeg) * PI / 180.0
        // At latitude 0 the log term is ln(1) = 0, so yFloat is n/2, the top of the southern half.
        val yFloat = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n
        if (yFloat.isInfinite() || yFloat.isNaN()) return 0
        return floor(yFloat).toInt().coerceIn(0, n - 1)
    }

    /** (纬度, 经度) → 瓦片坐标。 */
    fun tileOf(latDeg: Double, lonDeg: Double, zoom: Int): TileId {
        val z = clampZoom(zoom)
        return TileId(z = z, x = tileX(lonDeg, z), y = tileY(latDeg, z))
    }

    /** 瓦片 (x, y, z) 的经纬度包络盒。 */
    fun tileBounds(tile: TileId): TileBounds {
        val n = tileCount(clampZoom(tile.z))
        // Out-of-range indices are clamped rather than rejected, so the bounds always belong to a
        // real tile.
        val x = tile.x.coerceIn(0, n - 1)
        val y = tile.y.coerceIn(0, n - 1)
        val lonMin = x.toDouble() / n * 360.0 - 180.0
        val lonMax = (x + 1).toDouble() / n * 360.0 - 180.0
        // Row y is the north edge, so the smaller index gives latMax.
        val latMax = latOfTileY(y.toDouble(), n)
        val latMin = latOfTileY((y + 1).toDouble(), n)
        return TileBounds(latMin = latMin, lonMin = lonMin, latMax = latMax, lonMax = lonMax)
    }

    /** Mercator y 索引 → 纬度（inverse of [tileY] 用）。 */
    private fun latOfTileY(y: Double, n: Int): Double {
        // Example: y 0 gives atan(sinh(PI)), about 85.05 degrees, matching MAX_LATITUDE.
        val sinhY = sinh(PI * (1.0 - 2.0 * y / n))
        return atan(sinhY) * 180.0 / PI
    }

    /**
     * 根据包络盒跨度（度）推导缩放级。
     *
     * 约定：取使包络盒较大边最多覆盖 [targetTiles] 个瓦片宽度的最大 z。
     * 包络盒越小（缩放越深），z 越大，更多细节显示。
     */
    fun zoomFor(latSpanDeg: Double, lonSpanDeg: Double, targetTiles: Double = 2.0): Int {
        val lonAbs = abs(lonSpanDeg)
        val latAbs = abs(latSpanDeg)
        if (lonAbs.isInfinite() || lonAbs.isNaN() ||
            latAbs.isInfinite() || latAbs.isNaN() ||
            targetTiles <= 0.0) return MIN_ZOOM
        // A zero span gives infinity, so the other axis decides; if both are zero, the code
        // reaches MAX_ZOOM below.
        val ratioFromLon = if (lonAbs > 0.0) {
            targetTiles * 360.0 / lonAbs
        } else Double.POSITIVE_INFINITY
        val ratioFromLat = if (latAbs > 0.0) {
            // Latitude uses the same 360-degree divisor as longitude.
            targetTiles * 360.0 / latAbs
        } else Double.POSITIVE_INFINITY
        val ratio = minOf(ratioFromLon, ratioFromLat)
        if (ratio.isInfinite() || ratio.isNaN()) return MAX_ZOOM
        if (ratio <= 1.0) return MIN_ZOOM
        // Example: spans of 0.5 by 1.0 with targetTiles 2 give ratios 1440 and 720. The minimum is
        // 720, log2 is about 9.49, so zoom is 9.
        return floor(log2(ratio)).toInt().coerceIn(MIN_ZOOM, MAX_ZOOM)
    }
}
