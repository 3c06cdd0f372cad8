/*
 * Smooths local east/north/up positions with three independent position-velocity Kalman axes that
 * share gate, confirmTicks and process noise. The first call with a sample only seeds the axes and stores its
 * timestamp. Each later call predicts every axis by the elapsed time, then either corrects with
 * the sample or, on null, coasts and counts a gap. reset rebuilds everything.
 */
package com.galvevan.core.domain.drift

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Per-axis constant-velocity Kalman filter over local ENU with a fixed measurement variance per axis:
 * [sigmaHorizontalM] for east/north, [sigmaVerticalM] for up.
 *
 * Innovations beyond [gate] standard deviations are rejected until [confirmTicks] consecutive ones are seen.
 * On a measurement gap (null sample) each axis coasts with pure kinematic prediction.
 */
class CvEkfPositionFilter(
    val sigmaA: Double = DEFAULT_SIGMA_A,
    val sigmaHorizontalM: Double = DEFAULT_SIGMA_H,
    val sigmaVerticalM: Double = DEFAULT_SIGMA_V,
    val gate: Double = DEFAULT_GATE,
    val confirmTicks: Int = DEFAULT_CONFIRM_TICKS,
) : PositionFilter {

    /**
     * r is sigma squared per axis, so the default 0.01 m horizontal gives 1e-4 m².
     */
    private var east = newAxis(sigmaHorizontalM * sigmaHorizontalM)
    private var north = newAxis(sigmaHorizontalM * sigmaHorizontalM)
    private var up = newAxis(sigmaVerticalM * sigmaVerticalM)
    private var lastTimestampMs: Long? = null

    /**
     * Summed over axes, so one outlying sample can add up to 3.
     */
    override var rejectedMeasurements: Long = 0; private set
    override var gapPredictions: Long = 0; private set

    override fun reset() {
        east = newAxis(sigmaHorizontalM * sigmaHorizontalM)
        north = newAxis(sigmaHorizontalM * sigmaHorizontalM)
        up = newAxis(sigmaVerticalM * sigmaVerticalM)
        lastTimestampMs = null
        rejectedMeasurements = 0
        gapPredictions = 0
    }

    override fun process(timestampMs: Long, sample: PositionSample?): PositionEstimate {
        val last = lastTimestampMs
        // Seeding happens only on the first call with a sample, with no prediction because there
        // is no earlier timestamp.
        if (last == null) {
            if (sample != null) {
                init(sample)
                lastTimestampMs = timestampMs
            }
            return current(timestampMs)
        }

        // Converts milliseconds to seconds, e.g. 1500 ms gives 1.5 s; a timestamp that goes
        // backwards clamps to 0, which makes predict a no-op.
        val dt = ((timestampMs - last).coerceAtLeast(0L)) / 1000.0
        east.predict(dt)
        north.predict(dt)
        up.predict(dt)

        if (sample != null) {
            east.update(sample.eastM)
            north.update(sample.northM)
            up.update(sample.upM)
            rejectedMeasurements += east.lastRejected + north.lastRejected + up.lastRejected
        } else if (east.initialized) {
            gapPredictions++
        }
        lastTimestampMs = timestampMs
        return current(timestampMs)
    }

    private fun init(sample: PositionSample) {
        east.initMeas(sample.eastM)
        north.initMeas(sample.northM)
        up.initMeas(sample.upM)
    }

    private fun current(t: Long) = PositionEstimate(
        t,
        east.p, north.p, up.p,
        east.v, north.v, up.v,
    )

    private fun newAxis(r: Double) = Axis(r, gate, confirmTicks, sigmaA * sigmaA)

    /** 1D constant-velocity Kalman axis (state x = [position, velocity], row-major P). */
    private class Axis(
        private val r: Double,
        private val gate: Double,
        private val confirmTicks: Int,
        private val q: Double,
    ) {
        var p: Double = 0.0; private set
        var v: Double = 0.0; private set
        private var p00 = INITIAL_VARIANCE
        private var p01 = 0.0
        private var p10 = 0.0
        private var p11 = INITIAL_VARIANCE
        var initialized: Boolean = false; private set
        private var reject = 0
        var lastRejected = 0L; private set

        // Sets position to the measurement with zero velocity, position variance r and velocity
        // variance 1, and clears the outlier streak.
        fun initMeas(z: Double) {
            p = z
            v = 0.0
            p00 = r
            p01 = 0.0
            p10 = 0.0
            p11 = 1.0
            initialized = true
            reject = 0
        }

        fun predict(dt: Double) {
            // Unseeded axes and non-positive steps are left untouched.
            if (dt <= 0.0 || !initialized) return
            p += v * dt
            // Covariance becomes F·P·Fᵀ plus white-acceleration noise; with dt 1, q 0.01, p11 1
            // and the rest 0, np00 = 1 + 0.01/3 ≈ 1.0033.
            val np00 = p00 + dt * (p01 + p10) + dt * dt * p11 + q * dt * dt * dt / 3.0
            val np01 = p01 + dt * p11 + q * dt * dt / 2.0
            val np10 = p10 + dt * p11 + q * dt * dt / 2.0
            val np11 = p11 + q * dt
            p00 = np00
            p01 = np01
            p10 = np10
            p11 = np11
        }

        fun update(z: Double) {
            lastRejected = 0
            // Only position is measured, so s = p00 + r; just after initMeas with r 1e-4, s is
            // 2e-4 and gate 4 gives a threshold of about 0.057 m.
            val s = p00 + r
            if (s <= 0) return
            val y = z - p
            if (abs(y) > gate * sqrt(s)) {
                // Counts consecutive outliers: with confirmTicks 2 the first is dropped and the
                // second accepted; confirmTicks of 1 or less never rejects.
                reject++
                if (reject < confirmTicks) {
                    lastRejected = 1
                    return
                }
            }
            reject = 0
            // With H = [1, 0] the gain is P's first column divided by s.
            val k0 = p00 / s // gain for position
            val k1 = p10 / s // gain for velocity
            p += k0 * y
            v += k1 * y
            // Snapshots the old P so every new entry is computed from pre-update values.
            val (a, b, c, d) = listOf(p00, p01, p10, p11)
            // P = (I - K*H) * P
            p00 = (1.0 - k0) * a
            p01 = (1.0 - k0) * b
            p10 = c - k1 * a
            p11 = d - k1 * b
        }
    }

    companion object {
        const val DEFAULT_SIGMA_A = 0.1
        const val DEFAULT_SIGMA_H = 0.01
        const val DEFAULT_SIGMA_V = 0.02
        const val DEFAULT_GATE = 4.0
        const val DEFAULT_CONFIRM_TICKS = 2
        private const val INITIAL_VARIANCE = 1.0e6
    }
}
