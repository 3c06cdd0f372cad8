/*
 * Loads the shipped marker registry from the app assets. It checks the seed area's two markers,
 * the matching marker count of the area's image database, and that each marker's image file exists
 * in assets and starts with byte 0x89.
 */
package com.galvevan.core.ar.impl

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.domain.exchange.EntityIds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssetMarkerRegistryAssetTest {
    @Test
    fun shippedRegistryListsTheSeedAreasMarkersWithTheirImages() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val registry = AssetMarkerRegistry(context)
        // The area id is derived from the area name with EntityIds.area, the same id used for the
        // image database lookup.
        val markers = runBlocking { registry.findByArea(EntityIds.area("虎尾片区")) }
        assertEquals(2, markers.size)
        assertEquals(2, registry.imgdbFor(EntityIds.area("虎尾片区"))?.markerCount)
        markers.forEach { m -> context.assets.open("markers/${m.imageFile}").use { assertEquals(0x89, it.read()) } }
    }
}
