/*
 * Checks GroundDrawPolicy's precedence. DEM terrain comes first, then the basemap, then flat
 * ground, and the visibility switches can cut these down or turn drawing off entirely.
 */
package com.galvevan.core.gl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GroundDrawPolicyTest {
    @Test
    fun terrainThenBasemapThenFlatGroundAndNothingWhenHidden() {
        val cfg = PreviewRenderConfig()
        // The plan fields are, in order, terrain, basemap and flat ground, and at most one of them
        // is set.
        assertEquals(GroundDrawPlan(true, false, false), GroundDrawPolicy.plan(cfg, terrainAvailable = true, basemapReady = true))
        // Without terrain, a ready basemap takes over.
        assertEquals(GroundDrawPlan(false, true, false), GroundDrawPolicy.plan(cfg, terrainAvailable = false, basemapReady = true))
        assertEquals(GroundDrawPlan(false, false, true), GroundDrawPolicy.plan(cfg, terrainAvailable = false, basemapReady = false))
        // Hiding the imagery also turns the DEM off: only flat ground remains.
        assertEquals(GroundDrawPlan(false, false, true), GroundDrawPolicy.plan(cfg.copy(groundBasemapVisible = false), true, true))
        // Hiding the ground turns off all three layers, even when terrain and basemap are
        // available.
        assertEquals(GroundDrawPlan(false, false, false), GroundDrawPolicy.plan(cfg.copy(groundVisible = false), true, true))
        // Any surface mode other than TERRAIN_DEM means terrain is not requested.
        assertFalse(GroundDrawPolicy.terrainRequested(cfg.copy(groundSurface = GroundSurfaceMode.entries.first { it != GroundSurfaceMode.TERRAIN_DEM })))
    }
}
