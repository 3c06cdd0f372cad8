/*
 * Builds a three-stroke north arrow on the y = 0 ground plane from a patch's x/z extent, and holds
 * the ARGB colours and ground opacity the preview paints with.
 */
package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/**
 * Real-world reference geometry and paint tokens for the 3-D preview: a north
 * arrow on the ground plane plus the ground, grid and background colours.
 */
object ReferenceLayer {

    /**
     * A north arrow near the patch's minimum corner: a shaft plus two arrowhead
     * strokes, in world space. Empty for a degenerate patch.
     */
    fun northArrowSegments(x0: Double, x1: Double, z0: Double, z1: Double): List<Pair<SceneSpan3, SceneSpan3>> {
        val w = x1 - x0; val d = z1 - z0
        // A zero or negative width or depth yields no strokes, so callers need not check the
        // extent first.
        if (w <= 0.0 || d <= 0.0) return emptyList()
        // Example for x 0..100 and z 0..50: cx = 8, base z = 3, tip z = 15, and the head strokes
        // run from the base to (3, 8) and (13, 8), so the head sits at the base end and opens
        // toward the tip.
        val cx = x0 + w * 0.08
        val zBase = z0 + d * 0.06
        val shaft = z0 + d * 0.30
        val tip = SceneSpan3(cx, 0.0, shaft)
        val base = SceneSpan3(cx, 0.0, zBase)
        val head = d * 0.10
        val half = w * 0.05
        return listOf(
            tip to base,
            base to SceneSpan3(cx - half, 0.0, zBase + head),
            base to SceneSpan3(cx + half, 0.0, zBase + head),
        )
    }

    // ---- Paint tokens ----

    /** Cool light-blue-grey ground tint, drawn semi-translucent over the land. */
    const val GROUND_ARGB: Int = 0x6BCFDDE7
    /** Opacity of the painted ground tint. */
    const val GROUND_ALPHA = 0.42f
    /** Light slate grid colour. */
    const val GRID_ARGB: Int = 0xE6C3D2DD.toInt()
    /** North arrow colour. */
    const val NORTH_ARGB: Int = 0xE6D32F2F.toInt()
    /** The 3-D scene's own background colour: a slightly cool off-white. */
    const val SCENE_BACKGROUND_ARGB: Int = 0xFFF5F7FA.toInt()
}
