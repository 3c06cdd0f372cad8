/*
 * Turns ground settings into one GroundDrawPlan by trying terrain, then basemap, then flat ground,
 * so at most one flag ends up true. Both plan overloads and the public terrainDrawEnabled pass
 * through the same private terrain gate. For the same inputs, the plan and a separate terrain
 * check therefore always agree. When groundVisible is false, every flag is false and no ground is
 * drawn.
 */
package com.galvevan.core.gl

object GroundDrawPolicy {
    /**
     * Decides which ground layers to draw.
     * @param mode ground surface mode
     * @param terrainAvailable DEM mesh is available
     * @param groundTextureVisible basemap imagery shown
     * @param basemapReady basemap imagery is ready to draw
     * @param groundVisible ground surface layer shown (false suppresses all ground draws)
     */
    fun plan(
        mode: GroundSurfaceMode,
        terrainAvailable: Boolean,
        groundTextureVisible: Boolean,
        basemapReady: Boolean,
        groundVisible: Boolean = true,
    ): GroundDrawPlan {
        // Terrain needs all four conditions, so hiding the basemap texture also turns the DEM mesh
        // off.
        val terrainDrawEnabled = terrainDrawEnabled(
            mode,
            terrainAvailable,
            groundTextureVisible,
            groundVisible,
        )
        // The basemap is the fallback when terrain is off. For example, TERRAIN_DEM with
        // terrainAvailable false, texture visible and basemapReady true gives drawBasemap.
        val basemapDraw = groundVisible && groundTextureVisible && !terrainDrawEnabled && basemapReady
        // Flat ground covers every visible case left over, such as a basemap that is not ready
        // yet, so with groundVisible true exactly one flag is set.
        val flatDraw = groundVisible && !terrainDrawEnabled && !basemapDraw
        return GroundDrawPlan(
            drawTerrain = terrainDrawEnabled,
            drawBasemap = basemapDraw,
            drawFlatGround = flatDraw,
        )
    }

    fun plan(
        config: PreviewRenderConfig,
        terrainAvailable: Boolean,
        basemapReady: Boolean,
    ): GroundDrawPlan = plan(
        mode = config.groundSurface,
        terrainAvailable = terrainAvailable,
        groundTextureVisible = config.groundBasemapVisible,
        basemapReady = basemapReady,
        groundVisible = config.groundVisible,
    )

    /** Mesh DEM wanted in config (regardless of whether the mesh is available). */
    fun terrainRequested(config: PreviewRenderConfig): Boolean =
        config.groundVisible &&
            config.groundBasemapVisible &&
            config.groundSurface == GroundSurfaceMode.TERRAIN_DEM

    /** Same terrain gate as [plan] (no basemap / flat-ground fallback). */
    fun terrainDrawEnabled(
        config: PreviewRenderConfig,
        terrainAvailable: Boolean = true,
    ): Boolean = terrainDrawEnabled(
        mode = config.groundSurface,
        terrainAvailable = terrainAvailable,
        groundTextureVisible = config.groundBasemapVisible,
        groundVisible = config.groundVisible,
    )

    private fun terrainDrawEnabled(
        mode: GroundSurfaceMode,
        terrainAvailable: Boolean,
        groundTextureVisible: Boolean,
        groundVisible: Boolean,
    ): Boolean =
        groundVisible &&
            groundTextureVisible &&
            mode == GroundSurfaceMode.TERRAIN_DEM &&
            terrainAvailable
}
