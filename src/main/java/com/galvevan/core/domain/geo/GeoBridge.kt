package com.galvevan.core.domain.geo

import com.galvevan.core.common.math.Vec3

/**
 * Bridge between GPS (WGS84), the local plan frame (millimetres) and origin-anchored
 * ENU offsets (metres).
 */
interface GeoBridge {

    /** Projects a WGS84 fix ([altM] in metres) to a plan point in millimetres, or
     *  `null` if it cannot be projected. */
    fun wgs84ToPlan(latDeg: Double, lonDeg: Double, altM: Double): PlanPoint?

    /** Inverse of [wgs84ToPlan]: a plan point in millimetres back to WGS84, or `null`. */
    fun planToWgs84(xMm: Long, yMm: Long, altMm: Long): GeoPoint?

    /** ENU offset in metres from [origin] to [point]; `NaN` components when either
     *  point is invalid. */
    fun toEnu(origin: GeoPoint, point: GeoPoint): Vec3

    /** Plan point in millimetres for the ENU offset [enu] from [origin], or `null`
     *  for invalid input. */
    fun enuToPlan(origin: GeoPoint, enu: Vec3): PlanPoint?
}
