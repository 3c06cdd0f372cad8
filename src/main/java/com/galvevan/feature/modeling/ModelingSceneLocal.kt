/*
 * Adjusts scene items from the map frame to local metres and merges asset items with a draft
 * overlay. The normalizer shifts only coordinates beyond 50,000 m. The merge recomputes bounds
 * with `ModelingScene.boundsOf` and keeps the draft's flags.
 */
@file:JvmName("ModelingSceneKt")

package com.galvevan.feature.modeling

import com.galvevan.core.domain.scene3d.GeoOrigin
import com.galvevan.core.domain.scene3d.SceneItem

/**
 * Converts map-frame scene items to scene-local metres when [origin] is set: X and Z values
 * beyond [LOCAL_FRAME_LIMIT_M] are shifted by the origin, smaller values are left as they are.
 */
fun normalizeModelingSceneToLocal(items: List<SceneItem>, origin: GeoOrigin?): List<SceneItem> {
    // The input list is returned unchanged when there is no origin or no items.
    if (origin == null || items.isEmpty()) return items
    return items.map { item ->
        if (item.points.isEmpty()) return@map item
        val shifted = item.points.map { p ->
            // Scene Z is negated north, so the origin's north is added to it, as in planToScene.
            val x = if (kotlin.math.abs(p.x) > LOCAL_FRAME_LIMIT_M) p.x - origin.eastM else p.x
            val z = if (kotlin.math.abs(p.z) > LOCAL_FRAME_LIMIT_M) p.z + origin.northM else p.z
            if (x != p.x || z != p.z) p.copy(x = x, z = z) else p
        }
        item.copy(points = shifted)
    }
}

/** Merges asset items with a draft overlay; bounds are recomputed over all items. */
fun mergeModelingScene(
    assetItems: List<SceneItem>,
    draftOverlay: ModelingScene.Overlay,
): ModelingScene.Overlay {
    // With no assets, the draft overlay, including its bounds, is returned as it is.
    if (assetItems.isEmpty()) return draftOverlay
    val merged = assetItems + draftOverlay.items
    return ModelingScene.Overlay(
        items = merged,
        bounds = ModelingScene.boundsOf(merged),
        flags = draftOverlay.flags,
    )
}

private const val LOCAL_FRAME_LIMIT_M = 50_000.0
