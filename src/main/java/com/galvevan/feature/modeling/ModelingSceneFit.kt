/*
 * Chooses the bounds used to frame the modeling camera and fits the camera to them.
 * `modelingFitBounds` decides whether terrain bounds join the scene bounds via `unionSceneBounds`.
 * `fitModelingCamera` then checks its inputs and delegates to `fitFilled`.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.preview.PreviewCamera
import com.galvevan.core.domain.scene3d.SceneBounds

import kotlin.math.abs

/** Smallest bounds enclosing both [a] and [b]; when one side is null the other is returned. */
fun unionSceneBounds(a: SceneBounds?, b: SceneBounds?): SceneBounds? {
    // With both sides null the result is null.
    if (a == null) return b
    if (b == null) return a
    return SceneBounds(
        minX = minOf(a.minX, b.minX),
        minY = minOf(a.minY, b.minY),
        minZ = minOf(a.minZ, b.minZ),
        maxX = maxOf(a.maxX, b.maxX),
        maxY = maxOf(a.maxY, b.maxY),
        maxZ = maxOf(a.maxZ, b.maxZ),
    )
}

/**
 * Bounds used to frame the modeling view. Terrain bounds are unioned in only when their centre
 * lies within [FRAME_MISMATCH_M] of the scene centre on both X and Z; otherwise the scene bounds
 * are kept as they are.
 */
fun modelingFitBounds(
    sceneBounds: SceneBounds?,
    terrainBoundsM: SceneBounds?,
    includeTerrain: Boolean,
): SceneBounds? {
    var combined = sceneBounds
    if (includeTerrain && terrainBoundsM != null) {
        // If there are no scene bounds, terrain is used as is, without the centre check.
        if (combined == null) {
            combined = terrainBoundsM
        } else {
            val sceneCenterX = (combined.minX + combined.maxX) / 2.0
            val sceneCenterZ = (combined.minZ + combined.maxZ) / 2.0
            val terrainCenterX = (terrainBoundsM.minX + terrainBoundsM.maxX) / 2.0
            val terrainCenterZ = (terrainBoundsM.minZ + terrainBoundsM.maxZ) / 2.0
            // The union happens only when the centres differ by at most 50,000 m on both X and Z.
            // Because the tests are negated, NaN centres also lead to a union.
            if (!(abs(sceneCenterX - terrainCenterX) > FRAME_MISMATCH_M) &&
                !(abs(sceneCenterZ - terrainCenterZ) > FRAME_MISMATCH_M)
            ) {
                combined = unionSceneBounds(combined, terrainBoundsM)
            }
        }
    }
    return combined
}

fun fitModelingCamera(
    camera: PreviewCamera,
    bounds: SceneBounds?,
    aspect: Double,
    verticalScale: Double = 1.0,
): PreviewCamera? {
    // Returns null, leaving the camera unchanged, for missing bounds or an infinite, NaN, zero or
    // negative aspect.
    if (bounds == null || aspect.isInfinite() || aspect.isNaN() || aspect <= 0) return null
    return camera.fitFilled(bounds, aspect, verticalScale = verticalScale)
}

private const val FRAME_MISMATCH_M = 50_000.0
