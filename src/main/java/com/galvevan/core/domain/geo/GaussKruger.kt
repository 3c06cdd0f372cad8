/*
 * Implements forward and inverse Gauss-Krüger series on CGCS2000 constants held as top-level
 * values. cgcs2000ToGk picks the 3° zone from the longitude and measures longitude from that
 * zone's central meridian. It expands easting and northing in powers of that difference, then adds
 * the false easting. gkToCgcs2000 removes the false easting, recovers a footprint latitude from
 * the northing and expands latitude and longitude about the given central meridian, returning
 * altitude 0.
 */
package com.galvevan.core.domain.geo

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * **3° Gauss-Krüger, false Easting 500 000.**
 *
 * Projects on the **CGCS2000 ellipsoid**: a = 6 378 137, f = 1/298.257222101. Field GPS
 * is WGS84, so a GPS fix must be datum transformed first (see [wgs84ToCgcs2000]).
 */

const val GK_A: Double = 6_378_137.0
const val GK_F: Double = 0.003352810681182319 // 1 / 298.257222101
/**
 * GK_E2 equals 2f − f² for GK_F, the same value Ellipsoid.e2 would give for these constants.
 */
val GK_E2: Double = 0.006694380022900787 // first eccentricity²
private const val FALSE_E: Double = 500_000.0
/**
 * Second eccentricity squared, e'² = e²/(1 − e²), feeds the c terms in both series.
 */
val GK_EP2: Double = GK_E2 / (1.0 - GK_E2)

/** Central meridian of the working region's 3° zone. */
const val REGION_CENTRAL_MERIDIAN_DEG: Double = 108.0

fun gkZone(lonDeg: Double): GkZone {
    // Zones are centred on multiples of 3°, so each longitude maps to the nearest one: 109.4 gives
    // floor(110.9/3) = 36 with central meridian 108°, while 109.6 gives zone 37 at 111°.
    val zone = floor((lonDeg + 1.5) / 3.0).toInt()
    return GkZone(zone, zone * 3.0)
}

/** CGCS2000 (lat, lon) → 3° Gauss-Krüger plane E/N. */
fun cgcs2000ToGk(latDeg: Double, lonDeg: Double): Gk {
    val latR = latDeg * (PI / 180.0)
    val zone = gkZone(lonDeg)
    val lR = lonDeg * (PI / 180.0) - zone.cmDeg * (PI / 180.0)
    val sinLat = sin(latR); val cosLat = cos(latR); val tanLat = tan(latR)
    val nLat = GK_A / sqrt(1.0 - GK_E2 * sinLat * sinLat)
    val t = tanLat * tanLat
    val c = GK_EP2 * cosLat * cosLat
    val aa = lR * cosLat
    val aa2 = aa * aa; val aa3 = aa2 * aa; val aa4 = aa2 * aa2
    // m is the meridian arc length in metres from the equator to the latitude, from the standard
    // e² series.
    val m = GK_A * (
        (1 - GK_E2 / 4 - 3 * GK_E2 * GK_E2 / 64 - 5 * GK_E2 * GK_E2 * GK_E2 / 256) * latR -
            (3 * GK_E2 / 8 + 3 * GK_E2 * GK_E2 / 32 + 45 * GK_E2 * GK_E2 * GK_E2 / 1024) * sin(2 * latR) +
            (15 * GK_E2 * GK_E2 / 256 + 45 * GK_E2 * GK_E2 * GK_E2 / 1024) * sin(4 * latR) -
            (35 * GK_E2 * GK_E2 * GK_E2 / 3072) * sin(6 * latR)
    )
    // The 500 000 m false easting keeps eastings positive across the zone; no zone number is added
    // into the easting.
    val easting = nLat * (aa + (1 - t + c) * aa3 / 6.0 + (5 - 18 * t + t * t + 72 * c - 58 * c) * (aa4 * aa) / 120.0) + FALSE_E
    val northing = m + nLat * tanLat * (
        aa2 / 2.0 + (5 - t + 9 * c + 4 * c * c) * aa4 / 24.0 +
            (61 - 58 * t + t * t + 600 * c - 330 * c) * (aa4 * aa2) / 720.0
        )
    return Gk(easting, northing, zone.zone, zone.cmDeg)
}

/** 3° Gauss-Krüger plane E/N → CGCS2000 (lat, lon; alt 0). */
fun gkToCgcs2000(easting: Double, northing: Double, cmDeg: Double): GeoPoint {
    val x = easting - FALSE_E
    val cmR = cmDeg * (PI / 180.0)
    // mu is the rectifying latitude: the northing divided by the same leading arc-length
    // coefficient used for m.
    val mu = northing / ((1 - GK_E2 / 4 - 3 * GK_E2 * GK_E2 / 64 - 5 * GK_E2 * GK_E2 * GK_E2 / 256) * GK_A)
    val e1 = (1 - sqrt(1 - GK_E2)) / (1 + sqrt(1 - GK_E2))
    val fp = mu + (3 * e1 / 2 - 27 * e1 * e1 * e1 / 32) * sin(2 * mu) +
        (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32) * sin(4 * mu) +
        (151 * e1 * e1 * e1 / 96) * sin(6 * mu)
    val sinF = sin(fp); val cosF = cos(fp); val tanF = tan(fp)
    val n1 = GK_A / sqrt(1.0 - GK_E2 * sinF * sinF)
    val r1 = GK_A * (1 - GK_E2) / (1.0 - GK_E2 * sinF * sinF).pow(1.5)
    val d = x / n1; val t = tanF * tanF; val c = GK_EP2 * cosF * cosF
    val d2 = d * d; val d4 = d2 * d2; val d3 = d2 * d; val d5 = d4 * d; val d6 = d4 * d2; val d7 = d6 * d
    val lat = fp - (n1 * tanF / r1) * (
        d2 / 2 - (5 + 3 * t + 10 * c - 4 * c * c - 9 * c) * d4 / 24.0 +
            (61 + 90 * t + 298 * c + 45 * t * t - 252 * c - 3 * c * c) * d6 / 720.0 -
            (1385 + 3633 * t + 4095 * t * t + 1575 * t * t * t) * (d4 * d4) / 40320.0
        )
    val lon = cmR + (d - (1 + 2 * t + c) * d3 / 6.0 + (5 - 2 * c + 28 * t - 3 * c * c + 8 * c + 24 * t * t) * d5 / 120.0 -
        (61 + 662 * t + 1320 * t * t + 720 * t * t * t) * d7 / 5040.0) / cosF
    return GeoPoint(lat * (180.0 / PI), lon * (180.0 / PI), 0.0)
}
