/*
 * Converts between WGS84 fixes, millimetre plan points and metre ENU offsets by chaining the datum
 * transforms with the Gauss-Krüger functions. Every public method first validates its input, then
 * checks finiteness after each stage. A bad value therefore becomes null or NAN_VEC instead of
 * spreading downstream. ENU offsets are differences of projected eastings and northings plus an
 * altitude difference, and enuToPlan adds them back onto the projected origin.
 */
package com.galvevan.core.domain.geo

import com.galvevan.core.common.math.Vec3
import kotlin.math.roundToLong

/**
 * Production [GeoBridge]: WGS84 (GNSS native) → CGCS2000 → 3° GK, and back.
 *
 * Degenerate input never throws:
 *  - non-finite or out-of-range lat/lon/alt → `null` from the plan-side verbs,
 *  - `toEnu` returns a NaN [Vec3] instead, which consumers treat as "no fix".
 */
class DefaultGeoBridge : GeoBridge {

    override fun wgs84ToPlan(latDeg: Double, lonDeg: Double, altM: Double): PlanPoint? {
        val wgs = GeoPoint(latDeg, lonDeg, altM)
        if (!wgs.isFinite() || !wgs.isInRange()) return null
        val cgs = wgs84ToCgcs2000(wgs)
        if (!cgs.isFinite()) return null
        val gk = cgcs2000ToGk(cgs.latDeg, cgs.lonDeg)
        if (!gk.easting.isFinite() || !gk.northing.isFinite() || !cgs.altM.isFinite()) return null
        // Metres are scaled to millimetres and rounded to the nearest whole millimetre; for
        // example, an easting of 512345.6789 m becomes xMm 512345679.
        return PlanPoint(
            xMm = (gk.easting * 1_000.0).roundToLong(),
            yMm = (gk.northing * 1_000.0).roundToLong(),
            altMm = (cgs.altM * 1_000.0).roundToLong(),
        )
    }

    override fun planToWgs84(xMm: Long, yMm: Long, altMm: Long): GeoPoint? {
        // The inverse always uses the fixed region central meridian of 108°, not a zone derived
        // from the point, so every plan point is read as lying in that one zone.
        val gk = gkToCgcs2000(xMm / 1_000.0, yMm / 1_000.0, REGION_CENTRAL_MERIDIAN_DEG)
        val cgs = GeoPoint(gk.latDeg, gk.lonDeg, altMm / 1_000.0)
        if (!cgs.isFinite() || !cgs.isInRange()) return null
        val wgs = cgcs2000ToWgs84(cgs)
        if (!wgs.isFinite() || !wgs.isInRange()) return null
        return wgs
    }

    override fun toEnu(origin: GeoPoint, point: GeoPoint): Vec3 {
        if (!origin.isFinite() || !origin.isInRange() || !point.isFinite() || !point.isInRange()) {
            return NAN_VEC
        }
        val o = projectToGk(origin) ?: return NAN_VEC
        val p = projectToGk(point) ?: return NAN_VEC
        // Converting to Float keeps only about seven significant digits, so precision drops as the
        // offset from the origin grows.
        return Vec3(
            x = (p.easting - o.easting).toFloat(),   // east  (+X)
            y = (p.northing - o.northing).toFloat(),  // north (+Y)
            z = (point.altM - origin.altM).toFloat(), // up    (+Z)
        )
    }

    override fun enuToPlan(origin: GeoPoint, enu: Vec3): PlanPoint? {
        if (!origin.isFinite() || !origin.isInRange() || !enu.x.isFinite() ||
            !enu.y.isFinite() || !enu.z.isFinite()
        ) return null
        val o = projectToGk(origin) ?: return null
        val easting = o.easting + enu.x
        val northing = o.northing + enu.y
        val altM = origin.altM + enu.z
        if (!easting.isFinite() || !northing.isFinite() || !altM.isFinite()) return null
        // Reject a landed point whose inverse projection falls outside the valid
        // geographic range.
        val region = gkToCgcs2000(easting, northing, REGION_CENTRAL_MERIDIAN_DEG)
        if (!region.isFinite() || !region.isInRange()) return null
        return PlanPoint(
            xMm = (easting * 1_000.0).roundToLong(),
            yMm = (northing * 1_000.0).roundToLong(),
            altMm = (altM * 1_000.0).roundToLong(),
        )
    }

    /** WGS84 → CGCS2000 → 3° GK for a point; `null` when the input can't project
     *  onto a finite plan point. */
    private fun projectToGk(point: GeoPoint): Gk? {
        val cgs = wgs84ToCgcs2000(point)
        if (!cgs.isFinite()) return null
        val gk = cgcs2000ToGk(cgs.latDeg, cgs.lonDeg)
        if (!gk.easting.isFinite() || !gk.northing.isFinite()) return null
        return gk
    }

    private companion object {
        /**
         * A single shared NaN vector is returned for every invalid toEnu input; callers must test
         * it with isNaN, because NaN never equals itself.
         */
        val NAN_VEC = Vec3(Float.NaN, Float.NaN, Float.NaN)
    }
}
