/*
 * Plans which slippy-map tiles to fetch for a rectangle on the scene plane. Zoom is chosen per
 * component layer from ground resolution and clamped to each source's range. plan projects the
 * rectangle corners to WGS84 through SceneGeoFrame and takes the tile box they span at that zoom.
 * If the box holds more than maxTiles, plan keeps a square spiral of tiles around the center.
 * orderByCenterDistance maps tiles back into scene coordinates so the ones nearest the rectangle
 * center can be fetched first.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.SlippyTiles
import com.galvevan.core.domain.geo.TileId

/**
 * 底图 zoom 选择 + 拉取瓦片规划。纯 JVM。
 *
 * 每层底图（卫星/道路）按地面分辨率独立选 zoom。
 */
object BasemapTilePlanner {
    /** 单次拉取瓦片数上限。 */
    const val DEFAULT_MAX_TILES: Int = 256

    /**
     * capped is true only when the box held more than maxTiles tiles and tiles is a subset of it.
     */
    data class Plan(
        val zoom: Int,
        val tiles: List<TileId>,
        val capped: Boolean,
    )

    /** 场景平面（x/z）上的轴对齐矩形，单位米。 */
    data class SceneRect(
        val minX: Double,
        val minZ: Double,
        val maxX: Double,
        val maxZ: Double,
    ) {
        val widthM: Double
            get() = maxX - minX

        val heightM: Double
            get() = maxZ - minZ

        fun centerX(): Double = (minX + maxX) / 2.0

        fun centerZ(): Double = (minZ + maxZ) / 2.0
    }

    /** 按地面分辨率选 zoom，并限制在该源的 zoom 范围内。 */
    fun chooseZoom(latDeg: Double, pxPerMeter: Double, info: BasemapSourceInfo): Int =
        WebMercator.zoomForPxPerMeter(latDeg, pxPerMeter).coerceIn(info.minZoom, info.maxZoom)

    /** 每个组件源各自的 zoom，顺序同 [BasemapSources.components]。 */
    fun chooseLayerZooms(source: BasemapSource, latDeg: Double, pxPerMeter: Double): List<Int> =
        BasemapSources.components(source).map { chooseZoom(latDeg, pxPerMeter, BasemapSources.info(it)) }

    /**
     * 覆盖 [rect] 的瓦片集合。超过 [maxTiles] 时从中心瓦片向外逐圈取，结果标记 capped。
     * 任一角点无法换算到 WGS84 时返回空计划。
     */
    fun plan(
        frame: SceneGeoFrame,
        rect: SceneRect,
        zoom: Int,
        maxTiles: Int = DEFAULT_MAX_TILES,
    ): Plan {
        // The zoom is clamped to 0..22 regardless of the source's range, so Plan.zoom can differ
        // from the argument.
        val z = zoom.coerceIn(0, 22)
        var minTileX = Int.MAX_VALUE
        var minTileY = Int.MAX_VALUE
        var maxTileY = Int.MIN_VALUE
        var maxTileX = Int.MIN_VALUE
        val corners = listOf(
            rect.minX to rect.minZ,
            rect.minX to rect.maxZ,
            rect.maxX to rect.minZ,
            rect.maxX to rect.maxZ,
        )
        for ((sceneX, sceneZ) in corners) {
            // A single corner that can't be projected aborts the whole plan, which then has no
            // tiles and capped false.
            val point = frame.sceneToWgs84(sceneX, sceneZ) ?: return Plan(z, emptyList(), false)
            val id = SlippyTiles.tileOf(point.latDeg, point.lonDeg, z)
            minTileX = minOf(minTileX, id.x)
            maxTileX = maxOf(maxTileX, id.x)
            minTileY = minOf(minTileY, id.y)
            maxTileY = maxOf(maxTileY, id.y)
        }
        if (minTileX > maxTileX || minTileY > maxTileY) return Plan(z, emptyList(), false)

        val width = maxTileX - minTileX + 1
        val height = maxTileY - minTileY + 1
        // The product is taken as a Long so a huge box can't overflow Int. Example: a 10 x 12 box
        // gives 120 tiles, under the default 256, so all of them are listed x-major.
        val total = height.toLong() * width
        if (total <= maxTiles) {
            val tiles = ArrayList<TileId>(total.toInt())
            for (x in minTileX..maxTileX) {
                for (y in minTileY..maxTileY) {
                    tiles.add(TileId(z, x, y))
                }
            }
            return Plan(z, tiles, false)
        }

        val centerTile = frame.sceneToWgs84(rect.centerX(), rect.centerZ())
            ?.let { SlippyTiles.tileOf(it.latDeg, it.lonDeg, z) }
        // When the rect center can't be projected, the box midpoint is used instead; either way
        // the center is clamped into the box.
        val centerX = (centerTile?.x ?: ((minTileX + maxTileX) / 2)).coerceIn(minTileX, maxTileX)
        val centerY = (centerTile?.y ?: ((minTileY + maxTileY) / 2)).coerceIn(minTileY, maxTileY)
        val tiles = ArrayList<TileId>(minOf(maxTiles, total.toInt()).coerceAtLeast(0))
        // Each ring is one tile further out in Chebyshev distance. The larger box side as the
        // limit is enough to reach every tile from any center inside the box.
        val maxRing = maxOf(width, height)
        var ring = 0
        // Example around center (5,5): ring 0 adds (5,5), and ring 1 scans x 4..6, y 4..6 and adds
        // only its 8 edge tiles.
        while (tiles.size < maxTiles && ring <= maxRing) {
            val ringMinX = centerX - ring
            val ringMaxX = centerX + ring
            val ringMinY = centerY - ring
            val ringMaxY = centerY + ring
            for (x in ringMinX.coerceAtLeast(minTileX)..ringMaxX.coerceAtMost(maxTileX)) {
                for (y in ringMinY.coerceAtLeast(minTileY)..ringMaxY.coerceAtMost(maxTileY)) {
                    // This break leaves only the inner y loop. The x loop then runs on without
                    // adding anything, and the while check ends the rings.
                    if (tiles.size >= maxTiles) break
                    // 只取当前圈的边，内部已在更小的圈中取过
                    if (ring == 0 || x == ringMinX || x == ringMaxX || y == ringMinY || y == ringMaxY) {
                        tiles.add(TileId(z, x, y))
                    }
                }
            }
            ring++
        }
        // Sorting x-major matches the uncapped order but drops the spiral order.
        tiles.sortWith(compareBy({ it.x }, { it.y }))
        return Plan(z, tiles, true)
    }

    /** 按瓦片中心到 [rect] 中心的场景距离排序；角点无法换算的瓦片排在最后。 */
    fun orderByCenterDistance(frame: SceneGeoFrame, rect: SceneRect, tiles: List<TileId>): List<TileId> {
        val centerX = rect.centerX()
        val centerZ = rect.centerZ()
        val scored = ArrayList<Pair<TileId, Double>>(tiles.size)
        val unresolved = ArrayList<TileId>()
        for (tile in tiles) {
            val corners = tileSceneCorners(frame, tile)
            if (corners.size < 4) {
                // Tiles with any corner that can't be projected are appended after all scored
                // tiles, in their input order.
                unresolved.add(tile)
                continue
            }
            // The tile center is the mean of its four scene corners. Squared distance is enough
            // because it keeps the same order.
            val meanX = corners.sumOf { it.first } / corners.size
            val meanZ = corners.sumOf { it.second } / corners.size
            val dx = meanX - centerX
            val dz = meanZ - centerZ
            scored.add(tile to (dx * dx + dz * dz))
        }
        scored.sortBy { it.second }
        return scored.map { it.first } + unresolved
    }

    /** 瓦片四角（西北、东北、东南、西南）的场景坐标；任一角换算失败返回空列表。 */
    fun tileSceneCorners(frame: SceneGeoFrame, tile: TileId): List<Pair<Double, Double>> {
        val bounds = SlippyTiles.tileBounds(tile)
        val corners = listOf(
            bounds.latMax to bounds.lonMin,
            bounds.latMax to bounds.lonMax,
            bounds.latMin to bounds.lonMax,
            bounds.latMin to bounds.lonMin,
        )
        val result = ArrayList<Pair<Double, Double>>(4)
        for ((lat, lon) in corners) {
            // This is all-or-nothing: a partial corner list is never returned, which is what the
            // size check in orderByCenterDistance relies on.
            val scene = frame.wgs84ToScene(lat, lon) ?: return emptyList()
            result.add(scene)
        }
        return result
    }
}
