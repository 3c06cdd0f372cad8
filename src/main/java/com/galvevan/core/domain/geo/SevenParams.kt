/*
 * Describes a seven-parameter transform and applies it to Cartesian coordinates. The two datum
 * functions chain geodeticToEcef, applyHelmert and ecefToGeodetic, switching ellipsoid across the
 * middle step.
 */
package com.galvevan.core.domain.geo

/** Helmert (seven-parameter) transformation between WGS84 and CGCS2000. */
data class SevenParams(
    val dx: Double,
    val dy: Double,
    val dz: Double,
    val wx: Double,
    val wy: Double,
    val wz: Double,
    val scale: Double,
)

/** Apply a 7-parameter Helmert transform to an ECEF coordinate. */
fun applyHelmert(c: Ecef, p: SevenParams): Ecef {
    /**
     * Small-angle linear form: each axis is scaled by 1 + scale, picks up rotation terms from the
     * other two axes, then is shifted.
     */
    return Ecef(
        x = c.x + p.scale * c.x + p.wz * c.y - p.wy * c.z + p.dx,
        y = c.y + p.scale * c.y - p.wz * c.x + p.wx * c.z + p.dy,
        z = c.z + p.scale * c.z + p.wy * c.x - p.wx * c.y + p.dz,
    )
}

fun wgs84ToCgcs2000(point: GeoPoint): GeoPoint {
    val ecef = geodeticToEcef(point.latDeg, point.lonDeg, point.altM, WGS84_ELLIPSOID)
    val transformed = applyHelmert(ecef, RegionSevenParams.FORWARD)
    return ecefToGeodetic(transformed, CGCS2000_ELLIPSOID)
}

/**
 * Mirrors wgs84ToCgcs2000, using INVERSE and starting on the CGCS2000 ellipsoid.
 */
fun cgcs2000ToWgs84(point: GeoPoint): GeoPoint {
    val ecef = geodeticToEcef(point.latDeg, point.lonDeg, point.altM, CGCS2000_ELLIPSOID)
    val transformed = applyHelmert(ecef, RegionSevenParams.INVERSE)
    return ecefToGeodetic(transformed, WGS84_ELLIPSOID)
}
