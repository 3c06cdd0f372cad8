/*
 * Drops tube items that SegmentChainer rejects as unusable segments and leaves every other kind
 * untouched. The absolute-frame flag is derived from the median |x| of all tube points. That flag
 * chooses the second argument passed to isUsableSegment, and withoutOutlierTubes computes it once
 * by default before testing each item.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SegmentChainer
import kotlin.math.abs

private const val ABSOLUTE_FRAME_MEDIAN_MIN: Double = 50_000.0

/**
 * True gdy element jest odcinkiem (tube), którego punktów SegmentChainer
 * nie uznaje za użyteczny segment.
 */
fun SceneItem.isOutlierTube(absoluteFrame: Boolean = true): Boolean {
    if (kind != SceneKind.TUBE) return false
    // The second argument is 1 000 in the absolute frame and 0 otherwise.
    return !SegmentChainer.isUsableSegment(
        points,
        if (absoluteFrame) 1_000.0 else 0.0,
    )
}

/** Filtruje outlier-tube items z listy (zostawia boxy/poly/etc bez zmian). */
fun List<SceneItem>.withoutOutlierTubes(
    absoluteFrame: Boolean = isAbsoluteSceneFrame(),
): List<SceneItem> {
    // Returns the same list instance when nothing would be removed.
    if (none { it.isOutlierTube(absoluteFrame) }) return this
    return filterNot { it.isOutlierTube(absoluteFrame) }
}

/**
 * True gdy mediana |x| punktów odcinków (tube) przekracza 50 km
 * albo gdy nie ma żadnych skończonych punktów.
 */
fun List<SceneItem>.isAbsoluteSceneFrame(): Boolean {
    val magnitudes = ArrayList<Double>()
    forEach { item ->
        if (item.kind != SceneKind.TUBE) return@forEach
        item.points.forEach { point ->
            if (point.x.isFinite()) magnitudes.add(abs(point.x))
        }
    }
    if (magnitudes.isEmpty()) return true
    magnitudes.sort()
    // Takes the upper middle value when the count is even; e.g. four values give index 2.
    val median = magnitudes[magnitudes.size / 2]
    return median > ABSOLUTE_FRAME_MEDIAN_MIN
}
