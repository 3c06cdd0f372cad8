/*
 * Finds step times as local peaks in vertical acceleration that exceed a threshold, and flags
 * stillness by a low standard deviation; both work on samples the caller builds.
 */
package com.galvevan.core.domain.ins

import kotlin.math.abs
import kotlin.math.sqrt

object StepDetector {

    const val DEFAULT_THRESHOLD: Double = 1.2
    const val DEFAULT_MIN_INTERVAL_MS: Long = 250L

    /**
     * 线性加速度垂直分量峰值检测。
     * - `a[i] > threshold` 且为局部峰 → 候选
     * - 候选之间的最小间隔 [minIntervalMs]，更近的视为同一步抖动
     */
    fun detect(
        samples: List<VerticalAccelSample>,
        threshold: Double = DEFAULT_THRESHOLD,
        minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS,
    ): List<Long> {
        if (samples.size < 3) return emptyList()
        val out = mutableListOf<Long>()
        for (i in 1 until samples.size - 1) {
            val prev = samples[i - 1]
            val cur = samples[i]
            val nxt = samples[i + 1]
            // A tie with the previous sample passes but a tie with the next does not, so a
            // flat-topped peak is reported once, at its last sample.
            if (cur.value > threshold && cur.value >= prev.value && cur.value > nxt.value) {
                val lastTime = out.lastOrNull()
                // The gap is measured from the last accepted step, so a peak 200 ms after it is
                // dropped under the default 250 ms.
                if (lastTime == null || cur.timeMs - lastTime >= minIntervalMs) {
                    out.add(cur.timeMs)
                }
            }
        }
        return out
    }

    /**
     * 静止判定：垂直分量标准差不大于 [maxStd]。
     */
    fun isStationary(samples: List<VerticalAccelSample>, maxStd: Double = 0.15): Boolean {
        if (samples.size < 5) return false
        val mean = samples.sumOf { it.value } / samples.size
        var sq = 0.0
        for (s in samples) sq += (s.value - mean) * (s.value - mean)
        // Population standard deviation; fewer than five samples always count as not stationary.
        val std = sqrt(sq / samples.size)
        return abs(std) <= maxStd
    }
}
