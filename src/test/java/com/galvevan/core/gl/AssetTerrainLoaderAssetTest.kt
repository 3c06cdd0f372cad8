/*
 * Opens the shipped terrain assets through AssetTerrainLoader under Robolectric. It checks that
 * the elevation JSON parses into a terrain grid and that the PNG and JPEG texture streams begin
 * with their format signature bytes.
 */
package com.galvevan.core.gl

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.scene3d.ElevationModelParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric supplies a real AssetManager backed by the module's assets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssetTerrainLoaderAssetTest {
    @Test
    fun shippedTerrainOpensItsElevationGridAndBothTextures() {
        val loader = AssetTerrainLoader(ApplicationProvider.getApplicationContext<Application>().assets)
        // use() closes the stream once it has been read.
        val text = loader.openElevationJson()!!.use { it.bufferedReader().readText() }
        assertNotNull((ElevationModelParser().parse(text) as Outcome.Ok).value.terrain)
        // 0x89 is the first byte of the PNG signature and 0xFF the first of a JPEG, so each stream
        // holds the format its name claims.
        assertEquals(0x89, loader.openTexturePng()?.use { it.read() })
        assertEquals(0xFF, loader.openTextureJpeg()?.use { it.read() })
    }
}
