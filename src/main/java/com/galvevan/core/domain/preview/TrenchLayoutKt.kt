@file:JvmName("TrenchLayoutKt")

package com.galvevan.core.domain.preview

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Detect parallel pipeline groups from segment midpoints + bearings, and assign each member a
 * spread offset centered on the group.
 */
fun assignTrenchOffsets(
    segments: List<TrenchSegment>,
    spacingM: Double = 0.6,
    nearM: Double = 3.0,
    maxBearingDiffDeg: Double = 20.0,
): TrenchLayout {
    // Fewer than two segments cannot form a group, so the layout is empty.
    if (segments.size < 2) return TrenchLayout(emptyMap(), emptyList())
    // Holds each segment's midpoint (mx, mz) and its start-to-end bearing in degrees, computed
    // with atan2 in the x/z plane.
    data class Info(val seg: TrenchSegment, val mx: Double, val mz: Double, val bearing: Double)

    val infos =
        segments.map { s ->
            Info(
                s,
                (s.startX + s.endX) / 2.0,
                (s.startZ + s.endZ) / 2.0,
                Math.toDegrees(atan2(s.endZ - s.startZ, s.endX - s.startX)),
            )
        }
    val visited = BooleanArray(infos.size)
    val groups = mutableListOf<List<String>>()
    val offsets = mutableMapOf<String, Double>()
    // Greedy clustering: each unvisited segment seeds a group and claims later unvisited segments
    // near it, comparing them only with the seed and not with each other.
    for (i in infos.indices) {
        if (visited[i]) continue
        val members = mutableListOf(i)
        visited[i] = true
        for (j in i + 1 until infos.size) {
            if (visited[j]) continue
            val dist = hypot(infos[j].mx - infos[i].mx, infos[j].mz - infos[i].mz)
            // Normalizing first makes bearings 170 and -170 differ by 20 rather than 340.
            val dBear = kotlin.math.abs(normalizeDeg(infos[j].bearing - infos[i].bearing))
            if (dist <= nearM && dBear <= maxBearingDiffDeg) {
                members += j
                visited[j] = true
            }
        }
        // Only groups of two or more get offsets, so lone segments have no entry in offsetsById.
        if (members.size >= 2) {
            groups += members.map { infos[it].seg.id }
            // Offsets are symmetric about zero: with 0.6 spacing, three members get -0.6, 0 and
            // 0.6, and two members get -0.3 and 0.3.
            val center = (members.size - 1) / 2.0
            members.forEachIndexed { k, idx -> offsets[infos[idx].seg.id] = (k - center) * spacingM }
        }
    }
    return TrenchLayout(offsets, groups)
}

/** Perpendicular ground-plane offset of a polyline (points are x,y,z; shift is in x/z only). */
fun shiftPolylineXZ(points: List<Triple<Double, Double, Double>>, offsetM: Double): List<Triple<Double, Double, Double>> {
    if (offsetM == 0.0 || points.size < 2) return points
    val a = points.first()
    val b = points.last()
    val dx = b.first - a.first
    val dz = b.third - a.third
    // The shift direction comes from the first-to-last chord, and the floor avoids division by
    // zero when the ends coincide, which leaves the points unshifted.
    val len = hypot(dx, dz).coerceAtLeast(1e-9)
    // Uses the left-hand normal (-dz, dx): for a chord along +x, a positive offset moves the
    // points toward +z.
    val px = -dz / len
    val pz = dx / len
    return points.map { Triple(it.first + px * offsetM, it.second, it.third + pz * offsetM) }
}

/**
 * Wraps an angle difference into [-180, 180], so 350 becomes -10.
 */
private fun normalizeDeg(deg: Double): Double {
    var d = deg
    while (d > 180.0) d -= 360.0
    while (d < -180.0) d += 360.0
    return d
}
