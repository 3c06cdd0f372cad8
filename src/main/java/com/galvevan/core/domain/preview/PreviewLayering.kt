/*
 * Transforms decoded 3D scene item lists for the preview's layering controls: dimming material
 * colors by depth, laying out depth-band planes, dropping lines to the ground plane, filtering by
 * depth, and vertically exaggerating geometry. Every function is pure, and the only shared state
 * is the default depth domain and brightness constants. The result of normalizeDepthRange fits the
 * range parameter of filterByDepthRange, and the null it returns for a full-domain slider is the
 * no-op case there. Both exaggeration functions pass the factor through VerticalScale.normalize
 * and return the very input list when it normalizes to exactly 1.0.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneItem
import com.galvevan.core.domain.scene3d.SceneKind
import com.galvevan.core.domain.scene3d.SceneSpan3
import com.galvevan.core.domain.scene3d.VerticalScale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/*
 * Pure helpers behind the 3D scene's optional layering controls.
 *
 * Every function is a plain transformation from one [SceneItem] list (plus a
 * small bit of UI state) to enriched geometry or a depth-styling directive.
 */

/**
 * Default depth domain (meters below grade) of the depth-to-color mapping used
 * by the preview scene.
 */
val PREVIEW_DEPTH_DOMAIN_M: ClosedRange<Double> = 0.0..3.0

/** Brightness factor applied to a facet at the shallow edge of the depth domain. */
const val PREVIEW_DEPTH_LIGHTEST_BRIGHTNESS: Double = 1.0

/** Brightness factor applied to a facet at the deep edge of the depth domain. */
const val PREVIEW_DEPTH_DARKEST_BRIGHTNESS: Double = 0.45

/**
 * Map a surface-depth value (meters below grade) onto a brightness-modulated
 * sibling of [baseArgb].
 *
 * The returned color keeps the source alpha and dims the RGB channels as
 * [depthM] approaches the deep edge of [domain]. At or above [domain.start]'s
 * edge the color is returned unchanged.
 *
 * Non-finite [depthM] values are treated as [domain.start], so they fall back
 * to the unmodulated color.
 *
 * @param baseArgb Material color as packed ARGB8.
 * @param depthM Surface depth in meters below grade.
 * @param domain Linear depth -> brightness mapping domain. Defaults to
 *   [PREVIEW_DEPTH_DOMAIN_M].
 * @param lightestBrightness Brightness multiplier at the shallow edge. Default
 *   1.0 (unchanged color).
 * @param darkestBrightness Brightness multiplier at the deep edge. Default 0.45.
 */
fun depthModulatedColorArgb(
    baseArgb: Int,
    depthM: Double,
    domain: ClosedRange<Double> = PREVIEW_DEPTH_DOMAIN_M,
    lightestBrightness: Double = PREVIEW_DEPTH_LIGHTEST_BRIGHTNESS,
    darkestBrightness: Double = PREVIEW_DEPTH_DARKEST_BRIGHTNESS,
): Int {
    val start = domain.start
    val end = domain.endInclusive
    // A NaN or infinite depth becomes the domain start, so t ends up 0 and the color passes
    // through untouched.
    val safeDepth = if (depthM.isFinite()) depthM else start
    // A degenerate domain (end not above start) forces t to 0 rather than dividing by zero or a
    // negative span. Depths shallower than start clamp to 0, and depths past the end clamp to 1.
    val t = if (end > start) ((safeDepth - start) / (end - start)).coerceIn(0.0, 1.0) else 0.0
    // The early return hands back the exact input bits, so shallow items skip the per-channel
    // rounding altogether.
    if (t <= 0.0) return baseArgb
    // Example with the defaults and depth 1.5 in 0..3: t is 0.5, so brightness is 1.0 + (0.45 -
    // 1.0) * 0.5 = 0.725. The floor at 0 only matters when a caller passes a negative darkest
    // value.
    val brightness = (lightestBrightness + (darkestBrightness - lightestBrightness) * t)
        .coerceAtLeast(0.0)
    // ushr keeps the sign bit from spreading when alpha is 0x80 or above, and alpha is carried
    // over unscaled.
    val a = (baseArgb ushr 24) and 0xFF
    // Example: a channel of 200 at brightness 0.725 becomes 145. The clamp caps results at 0xFF
    // when a brightness above 1 is passed.
    val r = (((baseArgb ushr 16) and 0xFF) * brightness).roundToInt().coerceIn(0, 0xFF)
    val g = (((baseArgb ushr 8) and 0xFF) * brightness).roundToInt().coerceIn(0, 0xFF)
    val b = ((baseArgb and 0xFF) * brightness).roundToInt().coerceIn(0, 0xFF)
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Compute the band Y coordinates for an isometric overlay.
 *
 * The returned list has `bandCount + 1` entries, walking from grade (Y=0) down
 * to `-(bandCount * stepM * verticalScale)`, where `bandCount` is the larger of
 * [minBandCount] and `ceil(maxDepthM / stepM)`. The renderer interprets each
 * entry as the Y plane of one grid band.
 *
 * Non-finite or non-positive [stepM] and [verticalScale] fall back to 1.0; a
 * non-finite or non-positive [maxDepthM] is treated as 0, leaving
 * [minBandCount] bands.
 *
 * @param stepM Vertical distance between adjacent depth bands, meters.
 * @param maxDepthM Deepest dimension to cover, meters below grade.
 * @param verticalScale VE multiplier so bands line up with the scaled scene.
 * @param minBandCount Minimum number of bands to show. Defaults to three.
 * @return Band Y planes ordered from shallowest (0) to deepest (negative).
 */
fun depthBandYs(
    stepM: Double = 1.0,
    maxDepthM: Double,
    verticalScale: Double = 1.0,
    minBandCount: Int = 3,
): List<Double> {
    val safeStep = if (stepM.isFinite() && stepM > 0.0) stepM else 1.0
    val safeScale = if (verticalScale.isFinite() && verticalScale > 0.0) verticalScale else 1.0
    val safeMaxDepth = if (maxDepthM.isFinite() && maxDepthM > 0.0) maxDepthM else 0.0
    // Example: maxDepth 2.5 with step 1 gives ceil(2.5) = 3 bands, so four planes 0, -1, -2, -3,
    // each multiplied by the scale. With a maxDepth of 0 the ceil is 0, which rises to
    // minBandCount.
    val band = ceil(safeMaxDepth / safeStep).toInt().coerceAtLeast(minBandCount)
    return (0..band).map { i -> -i * safeStep * safeScale }
}

/**
 * Project items in [items] onto the [groundY] plane and return the drop lines
 * as pairs of endpoints (the item point and its counterpart on the ground).
 *
 * - Pins contribute no drop lines.
 * - Tubes contribute a drop line for the first polyline vertex and, when it
 *   does not share the first vertex's XZ position, the last one.
 * - Sample boxes and spheres contribute one drop line per anchor span.
 *
 * Endpoints whose Y is already at [groundY] within [epsilon] produce no line.
 *
 * @param items Decoded scene items in world space.
 * @param groundY World Y coordinate of the surface plane. Defaults to 0.
 * @param epsilon Tolerance for treating a Y value as already-on-the-ground.
 */
fun projectionSegments(
    items: List<SceneItem>,
    groundY: Double = 0.0,
    epsilon: Double = 1e-6,
): List<Pair<SceneSpan3, SceneSpan3>> = buildList {
    // Lines come out in item order, and within an item in vertex order.
    items.forEach { item ->
        when (item.kind) {
            SceneKind.PIN -> Unit
            SceneKind.TUBE -> {
                val pts = item.points
                // This skips only the empty tube, not the rest of the items.
                if (pts.isEmpty()) return@forEach
                addDropLine(this, pts.first(), groundY, epsilon)
                // A single-vertex tube yields at most one line, for its first vertex.
                if (pts.size > 1) {
                    val last = pts.last()
                    val first = pts.first()
                    // An end vertex on the same XZ as the start would repeat
                    // the start vertex's drop line.
                    val closed = last.x == first.x && last.z == first.z
                    // The XZ test is exact Double equality, so an end vertex that is only nearly
                    // on the start still gets its own line. A matching XZ suppresses the line even
                    // when the Y differs.
                    if (!closed) addDropLine(this, last, groundY, epsilon)
                }
            }
            // Every anchor point of a box or sphere gets a line, whatever the kind's own shape.
            SceneKind.BOX, SceneKind.SPHERE -> item.points.forEach { p ->
                addDropLine(this, p, groundY, epsilon)
            }
        }
    }
}

private fun addDropLine(
    out: MutableList<Pair<SceneSpan3, SceneSpan3>>,
    p: SceneSpan3,
    groundY: Double,
    epsilon: Double,
) {
    // A point already within epsilon of the ground would only make a zero-length segment, so it is
    // dropped.
    if (abs(p.y - groundY) <= epsilon) return
    // The item point comes first in the pair, and the ground counterpart keeps its X and Z.
    out.add(p to SceneSpan3(p.x, groundY, p.z))
}

/**
 * Return only the items whose surface depth lies within [range]. Items that do
 * not carry a `depth_m` meta property are excluded from a non-null filter.
 *
 * Passing `null` or an inverted range returns the input list unchanged.
 *
 * @param items Decoded scene items.
 * @param range Inclusive depth range in meters, or null for no-op.
 */
fun filterByDepthRange(
    items: List<SceneItem>,
    range: ClosedRange<Double>?,
): List<SceneItem> {
    // Both the null case and the inverted case return the same list instance and do not copy it.
    if (range == null || range.start > range.endInclusive) return items
    return items.filter { item ->
        val depth = item.meta?.depthM
        // A missing meta or a missing depth_m both produce null here, so such items fail any
        // active filter.
        depth != null && depth in range
    }
}

/**
 * Intersect a depth-slider value pair with [domain]. Returns null when either
 * value is non-finite, when [minM] is greater than [maxM], when the
 * intersection is empty, or when it covers the whole domain.
 *
 * @param minM Smaller working depth value, meters.
 * @param maxM Larger working depth value, meters.
 * @param domain Allowed depth domain (intersected with the input).
 */
fun normalizeDepthRange(
    minM: Double,
    maxM: Double,
    domain: ClosedRange<Double> = PREVIEW_DEPTH_DOMAIN_M,
): ClosedRange<Double>? {
    // NaN slider values or reversed thumbs reject the range outright, before any clamping.
    if (!minM.isFinite() || !maxM.isFinite() || minM > maxM) return null
    val clampedMin = minM.coerceAtLeast(domain.start)
    val clampedMax = maxM.coerceAtMost(domain.endInclusive)
    // Example in 0..3: the pair 4..5 clamps to 4..3, which is empty, so null. The pair -1..2
    // clamps to 0..2 and survives.
    if (clampedMin > clampedMax) return null
    // A range that covers the entire domain is observably identical to "no
    // filter", so collapse it back to null to avoid pointless filter passes.
    if (clampedMin <= domain.start && clampedMax >= domain.endInclusive) return null
    return clampedMin..clampedMax
}

/**
 * Apply a vertical-exaggeration factor to a decoded scene, scaling every
 * vertex y. Returns [items] unchanged when the normalized factor is 1.0.
 *
 * @param items Decoded scene items in world space.
 * @param factor VE multiplier, normalized through [VerticalScale.normalize].
 */
fun exaggerateY(items: List<SceneItem>, factor: Double): List<SceneItem> {
    // Only the y of each point changes; x, z and every other item field carry over through copy.
    val safe = VerticalScale.normalize(factor)
    if (safe == 1.0) return items
    return items.map { item ->
        item.copy(points = item.points.map { p -> p.copy(y = VerticalScale.scaledY(p.y, safe)) })
    }
}

/**
 * Apply vertical exaggeration to surface-tied geometry.
 *
 * Items whose meta carries a ground elevation are scaled relative to grade:
 * - Tubes, boxes and spheres: each vertex y becomes
 *   `scaledY(y + depth) - depth`, where `depth` is the item's finite,
 *   non-negative surface `depth_m` (0 otherwise).
 * - Pins: the highest vertex y is scaled and the other vertices keep their
 *   offsets below it. Pins without points are left unchanged.
 *
 * Items without a ground elevation fall back to plain y scaling, matching
 * [exaggerateY].
 *
 * @param items Decoded scene items in world space.
 * @param factor VE multiplier, normalized through [VerticalScale.normalize].
 */
fun exaggerateElevation(items: List<SceneItem>, factor: Double): List<SceneItem> {
    val safe = VerticalScale.normalize(factor)
    if (safe == 1.0) return items
    return items.map { item ->
        val depth = item.meta?.depthM?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        // This covers a missing meta too, since both make groundElevationM null.
        if (item.meta?.groundElevationM == null) {
            return@map item.copy(
                points = item.points.map { p -> p.copy(y = VerticalScale.scaledY(p.y, safe)) },
            )
        }

        when (item.kind) {
            SceneKind.TUBE, SceneKind.BOX, SceneKind.SPHERE -> {
                val points = item.points.map { p ->
                    p.copy(y = VerticalScale.scaledY(p.y + depth, safe) - depth)
                }
                item.copy(points = points)
            }
            SceneKind.PIN -> {
                // A pin without points has no top, so it is returned as-is.
                val topY = item.points.maxOfOrNull { it.y } ?: return@map item
                val scaledTop = VerticalScale.scaledY(topY, safe)
                val points = item.points.map { p ->
                    p.copy(y = scaledTop - (topY - p.y))
                }
                item.copy(points = points)
            }
        }
    }
}
