/*
 * Checks under Robolectric that the shipped tile index loads through AssetTileSource and that
 * every tile it lists decodes to a bitmap.
 */
package com.galvevan.core.gl

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssetTileSourceAssetTest {
    @Test
    fun shippedIndexListsOnlyTilesThatDecode() {
        val source = AssetTileSource(ApplicationProvider.getApplicationContext<Application>().assets)
        val index = source.loadIndex()!!
        // The index describes zoom 16 and holds a single tile.
        assertEquals(listOf(16, 1), listOf(index.z, index.count))
        // A tile that fails to decode yields null, which fails the 256-pixel width check.
        index.keys.forEach { assertEquals(256, source.decodeTile(index.z, it.x, it.y, index.format)?.width) }
    }
}
