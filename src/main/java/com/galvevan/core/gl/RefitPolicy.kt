/*
 * Decides from two aspect ratios whether a resize is big enough to re-fit the camera, measuring
 * the change relative to the previous aspect.
 */
package com.galvevan.core.gl

import kotlin.math.abs

/**
 * Pure decision for whether the renderer should re-fit the pipeline camera
 * after a view aspect change.
 *
 * Trivial (<= [DEFAULT_THRESHOLD]) relative aspect changes are ignored.
 * Non-finite/non-positive input never refits (degrades to "keep current camera").
 */
object RefitPolicy {

    /** Relative aspect change (0.02 = 2 %) below which a resize is
     *  treated as jitter rather than a material change. */
    const val DEFAULT_THRESHOLD = 0.02

    /**
     * True when [newAspect] differs from [lastAspect] materially enough
     * that the pipeline camera should be re-fitted for the new bounds.
     */
    fun shouldRefit(lastAspect: Double, newAspect: Double, threshold: Double = DEFAULT_THRESHOLD): Boolean {
        if (lastAspect.isInfinite() || lastAspect.isNaN() || newAspect.isInfinite() || newAspect.isNaN()) return false
        if (lastAspect <= 0.0 || newAspect <= 0.0) return false
        if (threshold.isInfinite() || threshold.isNaN() || threshold < 0.0) return false
        // Example: last 1.5 and new 1.54 give 0.04 / 1.5 ≈ 0.027, above 0.02, so refit; new 1.52
        // gives ≈ 0.013 and does not. A change of exactly the threshold keeps the camera.
        val relativeChange = abs(newAspect - lastAspect) / lastAspect
        return relativeChange > threshold
    }
}
