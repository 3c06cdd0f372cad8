/*
 * Ranks route segments by planar distance from an east/north position in metres. nearest delegates
 * to nearby, which measures each polyline through distanceToPolyline and distanceToSegment, drops
 * segments that are out of radius or have no finite distance, and sorts by distance then id.
 * withinRadius applies the same filter but returns the segments themselves. The object holds no
 * state.
 */
package com.galvevan.core.domain.field

import kotlin.math.hypot

object NearbyRouteSelector {

    /**
     * 距离多段线最近的巡检线路；无候选时返回 null。
     */
    fun nearest(eastM: Double, northM: Double, segments: List<RouteSegmentRef>): NearbyRoute? =
        nearby(eastM, northM, segments, radiusM = Double.MAX_VALUE, limit = 1).firstOrNull()

    /** radiusM 非有限或为负时不限半径；limit<=0 时不截断。 */
    fun nearby(
        eastM: Double,
        northM: Double,
        segments: List<RouteSegmentRef>,
        radiusM: Double,
        limit: Int = 0,
    ): List<NearbyRoute> {
        if (!eastM.isFinite() || !northM.isFinite()) return emptyList()
        // An infinite, NaN or negative radius becomes Double.MAX_VALUE, so every finite distance
        // passes.
        val effectiveRadiusM = radiusM.takeIf { it.isFinite() && it >= 0.0 } ?: Double.MAX_VALUE
        val routes = segments.mapNotNull { segment ->
            val distance = distanceToPolyline(eastM, northM, segment.polyline)
            if (!distance.isFinite() || distance > effectiveRadiusM) {
                null
            } else {
                NearbyRoute(segment.id, segment.name, segment.circuit, distance)
            }
        }.sortedWith(compareBy({ it.distanceM }, { it.id }))
        return if (limit > 0) routes.take(limit) else routes
    }

    fun withinRadius(
        eastM: Double,
        northM: Double,
        segments: List<RouteSegmentRef>,
        radiusM: Double,
    ): List<RouteSegmentRef> {
        if (!eastM.isFinite() || !northM.isFinite()) return emptyList()
        return segments.mapNotNull { segment ->
            val distance = distanceToPolyline(eastM, northM, segment.polyline)
            // The radius is compared as given, so a negative or NaN radius keeps no segment.
            if (distance.isFinite() && distance <= radiusM) distance to segment else null
        }.sortedWith(compareBy({ it.first }, { it.second.id })).map { it.second }
    }

    fun distanceToPolyline(eastM: Double, northM: Double, polyline: List<FieldPoint>): Double = when {
        polyline.isEmpty() -> Double.POSITIVE_INFINITY
        polyline.size == 1 -> hypot(polyline[0].eastM - eastM, polyline[0].northM - northM)
        else -> polyline.zipWithNext().minOf { (a, b) -> distanceToSegment(eastM, northM, a, b) }
    }

    fun distanceToSegment(eastM: Double, northM: Double, a: FieldPoint, b: FieldPoint): Double {
        val dx = b.eastM - a.eastM
        val dy = b.northM - a.northM
        val lengthSq = dx * dx + dy * dy
        // A near-zero length would make the division for t blow up, so a degenerate segment is
        // measured from its start point.
        if (lengthSq <= 1e-12) return hypot(a.eastM - eastM, a.northM - northM)
        // t projects the point onto the segment and is clamped to its ends: with a=(0,0), b=(10,0)
        // and the point at (15,3), t=1.5 becomes 1 and the distance is hypot(-5,-3), about 5.83.
        val t = (((eastM - a.eastM) * dx + (northM - a.northM) * dy) / lengthSq).coerceIn(0.0, 1.0)
        return hypot(a.eastM + t * dx - eastM, a.northM + t * dy - northM)
    }
}
