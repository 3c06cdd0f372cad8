/*
 * Tracks which key point is in range as positions arrive. update reports the closest finite key
 * point within thresholdM on every call. It marks that point for announcement only when its id
 * differs from the last announced id or debounceMs has passed; reset clears that memory.
 */
package com.galvevan.core.domain.field

import kotlin.math.hypot

class ProximityDetector(
    val proximityConfig: ProximityConfig = ProximityConfig(),
) {
    private var lastAnnouncedId: String? = null
    private var lastAnnouncedAtMs: Long = Long.MIN_VALUE

    fun reset() {
        lastAnnouncedId = null
        lastAnnouncedAtMs = Long.MIN_VALUE
    }

    fun update(
        nowMs: Long,
        eastM: Double,
        northM: Double,
        keyPoints: List<KeyPoint>,
    ): ProximityUpdate {
        val hit = nearestWithin(eastM, northM, keyPoints) ?: return ProximityUpdate(null, null)
        // The && keeps the subtraction from running against the Long.MIN_VALUE start until an
        // announcement has set a real time.
        val inCooldown = hit.keyPoint.id == lastAnnouncedId &&
            nowMs - lastAnnouncedAtMs < proximityConfig.debounceMs
        // With the 10,000 ms default, point A announced at 1,000 stays silent at 8,000 and is
        // announced again at 11,000.
        if (inCooldown) return ProximityUpdate(nearest = hit, announce = null)

        lastAnnouncedId = hit.keyPoint.id
        lastAnnouncedAtMs = nowMs
        return ProximityUpdate(nearest = hit, announce = hit)
    }

    /** 阈值内最近的关键点；距离相同时取 id 较小者。 */
    private fun nearestWithin(
        eastM: Double,
        northM: Double,
        keyPoints: List<KeyPoint>,
    ): ProximityHit? {
        if (!eastM.isFinite() || !northM.isFinite()) return null
        var best: ProximityHit? = null
        for (point in keyPoints) {
            if (!point.eastM.isFinite() || !point.northM.isFinite()) continue
            val distance = hypot(point.eastM - eastM, point.northM - northM)
            // The threshold is inclusive, so a point exactly thresholdM away still counts.
            if (distance > proximityConfig.thresholdM) continue
            val current = best
            if (current == null || distance < current.distanceM ||
                (distance == current.distanceM && point.id < current.keyPoint.id)
            ) {
                best = ProximityHit(keyPoint = point, distanceM = distance)
            }
        }
        return best
    }
}
