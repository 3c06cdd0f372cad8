package com.galvevan.core.domain.scene3d

/**
 * 地理经纬包围盒（度）。
 *
 * @property southDeg 南边界纬度（°）
 * @property westDeg 西边界经度（°）
 * @property northDeg 北边界纬度（°）
 * @property eastDeg 东边界经度（°）
 */
data class GeoLatLonBounds(
    val southDeg: Double,
    val westDeg: Double,
    val northDeg: Double,
    val eastDeg: Double,
) {
    /** 中心纬（度）。 */
    val centerLatDeg: Double get() = (southDeg + northDeg) / 2.0

    /** 中心经（度；不做换日线处理）。 */
    val centerLonDeg: Double get() = (westDeg + eastDeg) / 2.0

    /** 点是否落在盒内（含边）。 */
    fun contains(latDeg: Double, lonDeg: Double): Boolean =
        latDeg in southDeg..northDeg && lonDeg in westDeg..eastDeg

    /** 与另一盒是否相交（含边）。 */
    fun intersects(other: GeoLatLonBounds): Boolean =
        southDeg <= other.northDeg && northDeg >= other.southDeg &&
            westDeg <= other.eastDeg && eastDeg >= other.westDeg
}
