/*
 * Converts WGS84 positions to CGCS2000 and then to Gauss-Krüger easting and northing, and reports
 * them as metre offsets from one lazily computed origin.
 */
package com.galvevan.core.domain.topology

import com.galvevan.core.domain.geo.GeoPoint
import com.galvevan.core.domain.geo.cgcs2000ToGk
import com.galvevan.core.domain.geo.wgs84ToCgcs2000

/** Single shared scene frame: Gauss-Krüger meters relative to a fixed origin. */
internal object SceneFrame {
    /**
     * Computed on the first offset call through the same conversion chain, so both terms share one
     * projection.
     */
    private val origin: Pair<Double, Double> by lazy {
        val c = wgs84ToCgcs2000(GeoPoint(35.581667, 109.254444, 0.0))
        val gk = cgcs2000ToGk(c.latDeg, c.lonDeg)
        gk.easting to gk.northing
    }

    /** WGS84 (lat, lon) -> (east, north) offset from the origin, in meters. */
    fun offset(lat: Double, lon: Double): Pair<Double, Double> {
        val c = wgs84ToCgcs2000(GeoPoint(lat, lon, 0.0))
        val gk = cgcs2000ToGk(c.latDeg, c.lonDeg)
        // The pair is (east, north), so the origin point itself yields (0.0, 0.0).
        return (gk.easting - origin.first) to (gk.northing - origin.second)
    }
}
