/*
 * Turns a stream of position samples into a heading in degrees, kept between calls and replaced
 * only when a fresh estimate exists. Each non-null sample is appended to a history of about one
 * second. The course is taken from the displacement since the stored point nearest to
 * `courseBaselineSec` ago. It is kept only inside the speed band and, when a compass reading
 * exists, within the allowed disagreement. The course and the compass heading are then blended as
 * weighted unit vectors. `reset` clears both the history and the held heading.
 */
package com.galvevan.core.domain.drift

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimates heading by fusing two independent sources:
 *
 *  - **GPS velocity course**: displacement between the current position and a
 *    recent one in the same east/north frame. Heading(course) = atan2(vE, vN).
 *  - **Compass**: the heading carried by the position sample, if any.
 *
 * Fusion rule:
 *  - When both available, combine via inverse-variance (Kalman-style 1D)
 *    weighting, weighting GPS course higher when speed is high.
 *  - When only one source available, fall back to it.
 *  - When neither is available, the last heading is kept.
 */
class HeadingFusion(
    /** Target baseline for GPS course derivation (seconds). */
    val courseBaselineSec: Double = DEFAULT_COURSE_BASELINE_SEC,
    /** Minimum speed at which GPS course is trusted (m/s). Below this, GPS
     *  course derivative is too noisy. */
    val minCourseSpeedMps: Double = DEFAULT_MIN_COURSE_SPEED_MPS,
    /** Maximum speed at which GPS course is trusted (m/s). */
    val maxCourseSpeedMps: Double = DEFAULT_MAX_COURSE_SPEED_MPS,
    /** Maximum GPS-course/compass disagreement (deg). Larger deviations drop
     *  the GPS course for the current update. */
    val maxCourseDeviationDeg: Double = DEFAULT_MAX_COURSE_DEVIATION_DEG,
    /** Reference speed for speed-proportional GPS course trust (m/s). */
    val vRefMps: Double = DEFAULT_V_REF_MPS,
    /** Horizontal position uncertainty (m). Used to derive GPS course sigma. */
    val sigmaHorizontalM: Double = DEFAULT_SIGMA_HORIZONTAL_M,
    /** Fallback compass-heading sigma (deg) when the sample lacks one. */
    val headingSigmaFallbackDeg: Double = DEFAULT_HEADING_SIGMA_FALLBACK_DEG,
) {

    /**
     * Last fused heading in [0, 360), or null until a first source arrives or after `reset`; a
     * call with no fresh source leaves it unchanged.
     */
    private var fusedHeadingDeg: Double? = null
    val headingDeg: Double? get() = fusedHeadingDeg

    /** Recent positions with their timestamps (ms). */
    private data class Obs(val timestampMs: Long, val eastM: Double, val northM: Double)
    /**
     * Ordered oldest first; the current sample is always last, so the course search looks only at
     * earlier entries.
     */
    private val history = ArrayDeque<Obs>()

    /**
     * After a reset, no course can form until a point at least MIN_BASELINE_SEC old builds up
     * again.
     */
    fun reset() {
        history.clear()
        fusedHeadingDeg = null
    }

    /**
     * Process one position sample (or null when none is available) and produce a fused heading.
     *
     * The sample supplies the current position and (if present) the compass-heading
     * measurement. Only non-null samples are recorded in the observation history.
     *
     * @return Best-estimate heading in [0, 360) deg, or null if no usable
     *   source has been available yet.
     */
    fun process(
        timestampMs: Long,
        sample: PositionSample?,
    ): Double? {
        // Compass-heading measurement (if present) for inverse-variance weighting
        val compassDeg = sample?.headingDeg

        // GPS-course from position history (Δ over `courseBaselineSec`)
        var courseDeg: Double? = null
        // Stays 0 unless a course is accepted, and is read only when `courseDeg` is non-null.
        var courseWeight = 0.0
        if (sample != null) {
            // Push current observation to history
            history.addLast(Obs(timestampMs, sample.eastM, sample.northM))
            // Trim observations older than 1 s, always keeping at least one.
            while (history.size > 1 && timestampMs - history.first().timestampMs > HISTORY_MAX_MS) {
                // For example, at t=5000 an entry at 3900 (1100 ms old) is dropped while one at
                // 4000 (exactly 1000 ms old) stays.
                history.removeFirst()
            }
            if (history.size >= 2) {
                // baselineMs: the target time of the past observation
                val baselineMs = timestampMs - (courseBaselineSec * 1000.0).toLong()
                // Search only among past observations (all but the most recent)
                val lastIdx = history.size - 1
                var nearest: Obs? = null
                var minDiffMs = Long.MAX_VALUE
                // Ties keep the earlier entry because the comparison below is strict.
                for (i in 0 until lastIdx) {
                    val o = history[i]
                    val diffMs = kotlin.math.abs(o.timestampMs - baselineMs)
                    if (diffMs < minDiffMs) { minDiffMs = diffMs; nearest = o }
                }
                if (nearest != null) {
                    // dt in ms → convert to seconds by dividing by 1000.
                    val dtSec = (timestampMs - nearest.timestampMs) / 1000.0
                    // With 100 ms samples and the default 0.4 s baseline, the nearest entry lies
                    // 400 ms back. Right after start, with only a 100 ms gap, the course is
                    // skipped.
                    if (dtSec >= MIN_BASELINE_SEC) {
                        val vE = (sample.eastM - nearest.eastM) / dtSec
                        val vN = (sample.northM - nearest.northM) / dtSec
                        val speed = hypot(vE, vN)
                        // Both bounds are exclusive: at default settings, 0.15 m/s itself gives no
                        // course.
                        if (speed > minCourseSpeedMps && speed < maxCourseSpeedMps) {
                            val candidateCourseDeg = Math.toDegrees(atan2(vE, vN))
                            val shouldUseCourse =
                                if (compassDeg == null) {
                                    true
                                } else {
                                    // The difference is wrapped first, so a course of 5 and a
                                    // compass of 355 differ by 10 degrees, not 350, and pass the
                                    // 25 degree limit.
                                    abs(wrapDeg180(candidateCourseDeg - compassDeg)) <=
                                        maxCourseDeviationDeg
                                }
                            if (shouldUseCourse) {
                                courseDeg = candidateCourseDeg
                                // Heading uncertainty on a 2-point course:
                                // atan(√2·σ_pos / (v·t)) — the two endpoints are treated
                                // as independent position noise samples.
                                val courseSigma = atan2(
                                    sqrt(2.0) * sigmaHorizontalM, dtSec * speed,
                                )
                                // Speed-proportional inverse-variance weight:
                                // min(1, speed/vRef) / sigma².
                                val speedWeight = min(1.0, speed / vRefMps)
                                // Worked example at defaults with dt 0.4 s and 1 m/s: sigma =
                                // atan2(0.01414, 0.4) ≈ 0.0353 rad, the speed factor is 1, and the
                                // weight is about 800.
                                courseWeight = speedWeight / (courseSigma * courseSigma)
                            }
                        }
                    }
                }
            }
        }

        // Fusion: inverse-variance weighting of (compass, course).
        // Compass sigma from the current sample (when the source supplies one)
        // or fallback constant.
        val fused = when {
            compassDeg != null && courseDeg != null -> {
                // `sample` is non-null here because `compassDeg` came from it. The default 0.5
                // degrees gives a compass weight near 13131, so the compass far outweighs the
                // course from the example above.
                val cs = sample?.headingSigmaDeg ?: headingSigmaFallbackDeg
                val compassWeight = 1.0 / (Math.toRadians(cs) * Math.toRadians(cs))
                // Convert to unit vectors and blend, then re-extract heading.
                val rC = Math.toRadians(compassDeg)
                val rG = Math.toRadians(courseDeg)
                // Summing weighted sines and cosines avoids the wrap problem: equal weights on 350
                // and 10 give 0, not the arithmetic mean 180.
                val sx = compassWeight * sin(rC) + courseWeight * sin(rG)
                val cx = compassWeight * cos(rC) + courseWeight * cos(rG)
                wrapDeg360(Math.toDegrees(atan2(sx, cx)))
            }
            compassDeg != null -> wrapDeg360(compassDeg)
            courseDeg  != null -> wrapDeg360(courseDeg)
            else -> null  // hold last value if nothing fresh
        }
        // A null result keeps the previous heading, so a gap tick or an unusable sample returns
        // the last value.
        if (fused != null) fusedHeadingDeg = fused
        return fusedHeadingDeg
    }

    companion object {
        const val DEFAULT_COURSE_BASELINE_SEC = 0.4
        const val DEFAULT_MIN_COURSE_SPEED_MPS = 0.15
        const val DEFAULT_MAX_COURSE_SPEED_MPS = 3.0
        const val DEFAULT_MAX_COURSE_DEVIATION_DEG = 25.0
        /** Reference speed for speed-proportional GPS course trust. At v_ref
         *  and above the speed factor saturates to 1.0; at v_ref/10 it is 0.1. */
        const val DEFAULT_V_REF_MPS = 0.5
        const val DEFAULT_SIGMA_HORIZONTAL_M = 0.01
        const val DEFAULT_HEADING_SIGMA_FALLBACK_DEG = 0.5

        /**
         * Sets how far back the history reaches, and so the longest usable course baseline.
         */
        private const val HISTORY_MAX_MS = 1_000L
        /**
         * A course needs at least this much time between its two endpoints, so the baseline cannot
         * shrink much below the default target.
         */
        private const val MIN_BASELINE_SEC = 0.3

        /**
         * Kotlin's % keeps the sign of the dividend: -30 % 360 is -30, which becomes 330.
         */
        internal fun wrapDeg360(deg: Double): Double {
            var d = deg % 360.0
            if (d < 0) d += 360.0
            return d
        }

        /**
         * Maps any angle into [-180, 180): 350 gives -10, and -190 gives 170.
         */
        internal fun wrapDeg180(deg: Double): Double {
            var d = (deg + 180.0) % 360.0
            if (d < 0) d += 360.0
            return d - 180.0
        }
    }
}
