package com.galvevan.core.domain.tiles

/** 经纬度坐标（度）。 */
data class LatLon(val latDeg: Double, val lonDeg: Double)
