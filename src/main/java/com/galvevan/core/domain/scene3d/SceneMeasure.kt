/*
 * Measures a polyline's horizontal length for scene items, dropping elevation.
 */
package com.galvevan.core.domain.scene3d

import kotlin.math.hypot

/**
 * Horizontal (planar, XZ) length of a polyline: SUM of distances between consecutive
 * points, IGNORING the elevation (Y) component. Zero for fewer than two points.
 */
fun planarLengthM(points: List<SceneSpan3>): Double {
    if (points.size < 2) return 0.0
    var total = 0.0
    for (i in 0 until points.size - 1) {
        // Each step adds the XZ distance, e.g. (0,5,0) to (3,9,4) adds 5.
        total += hypot(points[i + 1].x - points[i].x, points[i + 1].z - points[i].z)
    }
    return total
}
