/*
 * Projects a position forward from the last fix by adding each step's displacement, and returns
 * null when the fix lies in the future or is too old.
 */
package com.galvevan.core.domain.ins

import kotlin.math.cos
import kotlin.math.sin

object DeadReckoning {

    /**
     * 从 [fix] 起按 [steps] 航位递推当前位置。
     * - 仅累加 `fix.timeMs <= stepTime <= nowMs` 的步。
     * - `ageMs = nowMs - fix.timeMs`；为负或超过 [maxAgeMs] 返回 null。
     * - `confidence = clamp(1 - ageMs / maxAgeMs, 0, 1)`。
     */
    fun estimate(
        fix: FixSample,
        steps: List<StepEvent>,
        nowMs: Long,
        maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
    ): DrEstimate? {
        val age = nowMs - fix.timeMs
        if (age < 0) return null
        if (age > maxAgeMs) return null

        val applicable = steps.filter { it.timeMs in fix.timeMs..nowMs }
        var x = fix.eastM
        var y = fix.northM
        for (s in applicable) {
            // Heading runs clockwise from north, so sin gives the east part and cos the north
            // part; a 0.7 m step at π/2 moves east by 0.7.
            x += s.lengthM * sin(s.headingRad)
            y += s.lengthM * cos(s.headingRad)
        }

        // Confidence falls linearly with age, e.g. age 15000 with maxAgeMs 30000 gives 0.5.
        val confidence = (1.0 - age.toDouble() / maxAgeMs).coerceIn(0.0, 1.0)
        return DrEstimate(
            eastM = x,
            northM = y,
            steps = applicable.size,
            ageMs = age,
            confidence = confidence,
        )
    }

    /** 默认最大推算时长（ms）。超出后不再给出估计。 */
    const val DEFAULT_MAX_AGE_MS: Long = 30_000L
}
