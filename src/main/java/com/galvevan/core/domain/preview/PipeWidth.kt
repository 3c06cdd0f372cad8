/*
 * Converts a pipe diameter in millimetres into a screen width in pixels, and reports when the
 * far-distance floor has lifted it above true scale. For finite inputs with a positive
 * pixels-per-metre, both methods use the same raw formula and the same NEAR_DISTANCE_M test, so
 * isBoosted is true exactly when compute returns the floor instead of a smaller raw width.
 */
package com.galvevan.core.domain.preview

/**
 * 管线屏幕宽度（真实管径 × 像素/米；距离不小于 [NEAR_DISTANCE_M] 时不低于最小像素宽度）。
 */
object PipeWidth {
    const val MIN_SCREEN_WIDTH_PX = 2.0
    const val NEAR_DISTANCE_M = 100.0

    fun compute(diameterMm: Int, distanceM: Double, pixelsPerMeter: Double): Double {
        if (!distanceM.isFinite() || !pixelsPerMeter.isFinite() || pixelsPerMeter <= 0.0) {
            return MIN_SCREEN_WIDTH_PX
        }
        // Negative diameters count as zero; e.g. a diameter of 200 mm at 10 px/m gives 0.2 × 10 =
        // 2.0 px.
        val raw = (diameterMm.coerceAtLeast(0) / 1000.0) * pixelsPerMeter
        if (!raw.isFinite()) return MIN_SCREEN_WIDTH_PX
        // Closer than the near distance, true scale is kept even below the floor; e.g. raw 0.5 px
        // stays 0.5 at 50 m but becomes 2.0 at 150 m.
        return if (distanceM < NEAR_DISTANCE_M) raw else maxOf(raw, MIN_SCREEN_WIDTH_PX)
    }

    /** true when, at or beyond the near distance, the true-scale pipe would fall below the minimum screen width. */
    fun isBoosted(diameterMm: Int, distanceM: Double, pixelsPerMeter: Double): Boolean {
        if (!distanceM.isFinite() || !pixelsPerMeter.isFinite() || pixelsPerMeter <= 0.0) return false
        if (distanceM < NEAR_DISTANCE_M) return false
        val raw = (diameterMm.coerceAtLeast(0) / 1000.0) * pixelsPerMeter
        return !raw.isFinite() || raw < MIN_SCREEN_WIDTH_PX
    }

    const val BOOST_NOTICE = "管线已放大显示（真实 DN95–DN400）"
}
