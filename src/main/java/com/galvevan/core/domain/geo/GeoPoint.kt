package com.galvevan.core.domain.geo

/** Geographic point in degrees with altitude in meters. */
data class GeoPoint(
    val latDeg: Double,
    val lonDeg: Double,
    val altM: Double,
)
