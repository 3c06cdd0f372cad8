package com.galvevan.core.domain.tiles

import com.galvevan.core.domain.scene3d.GeoLatLonBounds

/**
 * 一次选中的瓦片。包含 tileId (z/x/y) + 经纬度矩形 + scene 米坐标下的中心点 + 距离（米）。
 */
data class SelectedTile(
    val z: Int,
    val x: Int,
    val y: Int,
    val bounds: GeoLatLonBounds,
    val centerX: Double,
    val centerZ: Double,
    val distanceM: Double,
)
