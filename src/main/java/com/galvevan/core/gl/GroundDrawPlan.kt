/*
 * Holds the three ground-layer draw flags that GroundDrawPolicy.plan produces.
 */
package com.galvevan.core.gl

data class GroundDrawPlan(
    val drawTerrain: Boolean,
    val drawBasemap: Boolean,
    val drawFlatGround: Boolean,
)
