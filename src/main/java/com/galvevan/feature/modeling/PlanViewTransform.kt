/*
 * Converts plan millimetres to canvas pixels and back with one scale and a pixel offset, flipping
 * y so that larger plan y sits higher on screen. The companion fit derives a transform from the
 * points and the viewport size: it shrinks the viewport by the padding, picks the largest scale
 * that fits the bounding box, and centres the box.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.geo.PlanPoint

/**
 * Maps plan coordinates in millimetres to screen pixels.
 *
 * One scale is used for both axes so the plan keeps its true shape. Padding keeps geometry away
 * from the canvas edges.
 */
data class PlanViewTransform(
    val scale: Double,
    val offsetX: Double,
    val offsetY: Double,
) {
    fun screenX(xMm: Double): Float = (offsetX + xMm * scale).toFloat()
    /**
     * Screen rows grow downward, so plan y is subtracted; offsetY is the pixel row where plan y =
     * 0 lands.
     */
    fun screenY(yMm: Double): Float = (offsetY - yMm * scale).toFloat()
    fun screenX(xMm: Long): Float = screenX(xMm.toDouble())
    fun screenY(yMm: Long): Float = screenY(yMm.toDouble())
    fun planX(screenX: Double): Double = (screenX - offsetX) / scale
    fun planY(screenY: Double): Double = (offsetY - screenY) / scale

    companion object {
        fun fit(
            points: List<PlanPoint>,
            viewportWidthPx: Double,
            viewportHeightPx: Double,
            paddingPx: Double = 48.0,
        ): PlanViewTransform {
            if (points.isEmpty() || viewportWidthPx <= 0 || viewportHeightPx <= 0) {
                return PlanViewTransform(scale = 1.0, offsetX = 0.0, offsetY = 0.0)
            }

            val minX = points.minOf { it.xMm }.toDouble()
            val maxX = points.maxOf { it.xMm }.toDouble()
            val minY = points.minOf { it.yMm }.toDouble()
            val maxY = points.maxOf { it.yMm }.toDouble()
            val spanX = maxX - minX
            val spanY = maxY - minY
            val usableWidth = (viewportWidthPx - paddingPx * 2.0).coerceAtLeast(1.0)
            val usableHeight = (viewportHeightPx - paddingPx * 2.0).coerceAtLeast(1.0)

            if (spanX < 1_000.0 && spanY < 1_000.0) {
                // Bounds under 1 m give no useful scale, so use a fixed 50 m by 50 m frame
                // centred on the points instead of fitting to them.
                val referenceExtentMm = 50_000.0
                val scale = minOf(usableWidth / referenceExtentMm, usableHeight / referenceExtentMm)
                val offsetX = paddingPx + usableWidth / 2.0 - (minX + maxX) / 2.0 * scale
                val offsetY = paddingPx + usableHeight / 2.0 + (minY + maxY) / 2.0 * scale
                return PlanViewTransform(scale, offsetX, offsetY)
            }

            val safeSpanX = spanX.coerceAtLeast(1.0)
            val safeSpanY = spanY.coerceAtLeast(1.0)
            // Example: points (0,0) and (10000,5000) in a 1000x600 viewport with padding 48 give
            // usable 904x504 and scale min(0.0904, 0.1008) = 0.0904.
            val scale = minOf(usableWidth / safeSpanX, usableHeight / safeSpanY)
            val offsetX = paddingPx + (usableWidth - safeSpanX * scale) / 2.0 - minX * scale
            // Continuing the example, offsetY = 48 + (504 - 452)/2 + 452 = 526, so the top point
            // lands on row 74, centred vertically.
            val offsetY = paddingPx + (usableHeight - safeSpanY * scale) / 2.0 + maxY * scale
            return PlanViewTransform(scale, offsetX, offsetY)
        }
    }
}
