/*
 * Turns a pipe diameter, distance and zoom into a drawable stroke width by taking PipeWidth's raw
 * pixel width and clamping it into a fixed band. compute and isRaised call PipeWidth.compute with
 * the same arguments, so the caller can draw the clamped width and still know when it exaggerates
 * the true size. The outline and selection widths are a fixed offset and a constant.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.preview.PipeWidth
import kotlin.ranges.coerceIn

/**
 * Pure screen-space pipe-width policy.
 *
 * Real screen width is derived from the diameter + pan-camera pixelsPerMeter
 * (via [PipeWidth]) and clamped into a readable line-width band with distinct
 * min/max.
 *
 * If the true physical width is *thinner* than the minimum screen width (or
 * not finite), [compute] raises it to [MIN_SCREEN_WIDTH_PX]; [isRaised]
 * exposes that so the caller can label it rather than claim an accurate width.
 */
object RibbonWidth {

    /** Minimum visible width for a pipe. */
    const val MIN_SCREEN_WIDTH_PX = 4.0

    /** Largest line width that will be drawn; keeps a thick pipe when
     *  zoomed in from exploding. */
    const val MAX_SCREEN_WIDTH_PX = 60.0

    /** Fixed width for the selected highlight. */
    const val SELECTED_WIDTH_PX = 5.0

    /** Extra painted width for the dark outline pass under a pipe:
     *  `drawWidth = mainWidthPx + OUTLINE_EXTRA_PX`. */
    const val OUTLINE_EXTRA_PX = 3.0

    /**
     * Width in screen pixels for a pipe of [diameterMm] seen from a
     * pan-camera of [pixelsPerMeter], clamped into [MIN, MAX].
     */
    fun compute(diameterMm: Int, distanceM: Double, pixelsPerMeter: Double): Double {
        val raw = PipeWidth.compute(diameterMm, distanceM, pixelsPerMeter)
        if (raw.isInfinite() || raw.isNaN()) return MIN_SCREEN_WIDTH_PX
        // Example: a raw 2.5 px becomes 4 px and a raw 80 px becomes 60 px.
        return raw.coerceIn(MIN_SCREEN_WIDTH_PX, MAX_SCREEN_WIDTH_PX)
    }

    /**
     * True when the real width is not finite or below [MIN_SCREEN_WIDTH_PX],
     * i.e. [compute] raised it to the minimum.
     */
    fun isRaised(diameterMm: Int, distanceM: Double, pixelsPerMeter: Double): Boolean {
        val raw = PipeWidth.compute(diameterMm, distanceM, pixelsPerMeter)
        if (raw.isInfinite() || raw.isNaN()) return true
        // Only raising counts: a raw 80 px that compute clamps down to 60 px still returns false
        // here.
        return raw < MIN_SCREEN_WIDTH_PX
    }

    /**
     * Width in screen pixels for a pipe's dark outline pass: wider than the
     * main stroke by [OUTLINE_EXTRA_PX].
     */
    fun outlineWidthPx(mainWidthPx: Double): Double = mainWidthPx + OUTLINE_EXTRA_PX
}
