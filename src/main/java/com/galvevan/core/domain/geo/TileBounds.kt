package com.galvevan.core.domain.geo

/** 瓦片覆盖的经纬度包络盒（度）。 */
data class TileBounds(
    val latMin: Double,
    val lonMin: Double,
    val latMax: Double,
    val lonMax: Double,
)
