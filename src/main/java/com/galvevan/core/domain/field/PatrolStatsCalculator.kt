/*
 * Builds a PatrolStats snapshot from the patrol start, the current time and the recorded track. It
 * also formats duration and distance for display with the US locale, so digits and separators do
 * not vary between devices.
 */
package com.galvevan.core.domain.field

import java.util.Locale
import kotlin.math.hypot

object PatrolStatsCalculator {

    /**
     * Duration clamps at zero when nowMs is earlier than the start. Pairs with any non-finite
     * coordinate add no distance, and a negative keyPointCount becomes 0.
     */
    fun compute(
        startedAtMs: Long,
        nowMs: Long,
        points: List<FieldPoint>,
        keyPointCount: Int,
        tier: FixTier,
    ): PatrolStats = PatrolStats(
        durationMs = (nowMs - startedAtMs).coerceAtLeast(0L),
        // 含非有限坐标的相邻段不计入距离
        distanceM = points.zipWithNext().sumOf { (a, b) ->
            if (a.eastM.isFinite() && a.northM.isFinite() && b.eastM.isFinite() && b.northM.isFinite()) {
                hypot(b.eastM - a.eastM, b.northM - a.northM)
            } else {
                0.0
            }
        },
        pointCount = points.size,
        keyPointCount = keyPointCount.coerceAtLeast(0),
        tier = tier,
    )

    fun formatDuration(durationMs: Long): String {
        // For example, 3,725,000 ms is 3725 s and prints 1:02:05, while 65,000 ms prints 01:05.
        val seconds = durationMs.coerceAtLeast(0L) / 1_000L
        val hours = seconds / 3_600L
        val minutes = (seconds % 3_600L) / 60L
        val remainingSeconds = seconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, remainingSeconds)
        }
    }

    /**
     * A NaN, infinite or negative distance shows a dash instead of a number.
     */
    fun formatDistance(distanceM: Double): String =
        if (!distanceM.isFinite() || distanceM < 0.0) {
            "—"
        } else {
            String.format(Locale.US, "%.1f m", distanceM)
        }
}
