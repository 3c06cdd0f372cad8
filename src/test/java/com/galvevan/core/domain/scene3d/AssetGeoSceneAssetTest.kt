/*
 * Loads the shipped pipeline and elevation assets through AssetGeoSceneLoader and checks that they
 * build a geo scene with 3 segments and the expected terrain minimum elevation.
 */
package com.galvevan.core.domain.scene3d

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AssetGeoSceneAssetTest {
    @Test
    fun shippedPipelineAndElevationBuildAGeoSceneOnTheTerrain() {
        // The loader takes a function that reads an asset by its relative name, here served from
        // the module's assets directory.
        val result = AssetGeoSceneLoader({ File("src/main/assets/$it").readText() }).load()
        // The result's toString is the assertion message, so a failed load shows its reason.
        assertTrue(result.toString(), result is AssetGeoSceneLoader.Result.Loaded)
        val loaded = result as AssetGeoSceneLoader.Result.Loaded
        assertEquals(3, loaded.dataset.segments.size)
        assertEquals(1005.78, loaded.geoScene.terrainMinElevationM!!, 1e-9)
    }
}
