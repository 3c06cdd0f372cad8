/*
 * Converts geodetic latitude, longitude and altitude to Earth-centred Cartesian coordinates on a
 * chosen ellipsoid, and back again. Callers can lift a point into Cartesian space, transform it
 * there and return, as wgs84ToCgcs2000 does. The GeoPoint extensions only check values.
 */
package com.galvevan.core.domain.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/* Top-level geodetic conversions between geodetic coordinates and ECEF. */

const val DEG2RAD: Double = 0.017453292519943295
const val RAD2DEG: Double = 57.29577951308232

val WGS84_ELLIPSOID: Ellipsoid = Ellipsoid(6378137.0, 0.0033528106647474805)

val CGCS2000_ELLIPSOID: Ellipsoid = Ellipsoid(6378137.0, 0.003352810681182319)

fun geodeticToEcef(latDeg: Double, lonDeg: Double, altM: Double, ellipsoid: Ellipsoid): Ecef {
    val latRad = latDeg * DEG2RAD
    val lonRad = DEG2RAD * lonDeg

    // Radius of curvature, built from ellipsoid.a and e2. At latitude 0 the sine term vanishes, so
    // it equals ellipsoid.a.
    val curvature = ellipsoid.a / sqrt(1.0 - ellipsoid.e2 * sin(latRad) * sin(latRad))
    return Ecef(
        x = (curvature + altM) * cos(latRad) * cos(lonRad),
        y = (curvature + altM) * cos(latRad) * sin(lonRad),
        z = (curvature * (1.0 - ellipsoid.e2) + altM) * sin(latRad),
    )
}

/** ECEF -> geodetic using Bowring's closed-form approximation. */
fun ecefToGeodetic(c: Ecef, ellipsoid: Ellipsoid): GeoPoint {
    val semiMajor = ellipsoid.a
    val eccentricitySquared = ellipsoid.e2
    val semiMinor = ellipsoid.b
    val p = sqrt(c.x * c.x + c.y * c.y)
    // Single pass with no iteration; theta is an auxiliary angle fed into the latitude formula
    // below.
    val theta = atan2(c.z * semiMajor, p * semiMinor)
    val sinTheta = sin(theta)
    val cosTheta = cos(theta)

    val lat = atan2(
        c.z + eccentricitySquared / (1.0 - eccentricitySquared) * semiMinor * sinTheta * sinTheta * sinTheta,
        p - eccentricitySquared * semiMajor * cosTheta * cosTheta * cosTheta,
    )
    val lon = atan2(c.y, c.x)
    val normal = semiMajor / sqrt(1.0 - eccentricitySquared * sin(lat) * sin(lat))
    val h = p / cos(lat) - normal

    return GeoPoint(lat * RAD2DEG, lon * RAD2DEG, h)
}

fun GeoPoint.isFinite(): Boolean = latDeg.isFinite() && lonDeg.isFinite() && altM.isFinite()

fun GeoPoint.isInRange(): Boolean {
    // The bounds are inclusive, and altitude is not checked here, unlike in isFinite.
    return latDeg in -90.0..90.0 && lonDeg in -180.0..180.0
}
