package com.galvevan.core.map

import com.galvevan.core.domain.geo.TileId
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BasemapTileStoreTest {
    private val dir: File = Files.createTempDirectory("basemap").toFile()
    private val tile = TileId(12, 3370, 1552)
    /** A one-layer tile ("water", no features): Tile.layers = { name = "water" }. */
    private val waterTile = byteArrayOf(0x1A, 0x07, 0x0A, 0x05) + "water".toByteArray()

    @Test
    fun vectorTilesAreFetchedOnceCachedOnDiskAndDecoded() = runBlocking {
        val urls = ArrayList<String>()
        val store = BasemapTileStore(dir, fetcher = { url -> urls.add(url); waterTile })
        val first = store.load(BasemapSource.OSM_VECTOR, tile) as BasemapPayload.Vector
        assertEquals("water", first.tile.layers.single().name)
        assertEquals(listOf(BasemapSources.tileUrl(BasemapSource.OSM_VECTOR, tile)), urls)
        assertTrue(File(dir, "basemap/OSM_VECTOR/12/3370/1552.pbf").isFile)

        // A new store (empty memory) that can't reach the network is served from disk.
        val offline = BasemapTileStore(dir, fetcher = { throw IOException("offline") })
        assertEquals(first, offline.load(BasemapSource.OSM_VECTOR, tile))
    }

    @Test
    fun failuresGiveNullAndAreRetriedOnTheNextLoad() = runBlocking {
        var calls = 0
        val failing = BasemapTileStore(dir, fetcher = { calls++; throw IOException("down") })
        assertNull(failing.load(BasemapSource.OSM_VECTOR, tile))
        assertNull(failing.load(BasemapSource.OSM_VECTOR, tile))
        assertEquals(2, calls)
        // Sources without a template of their own are not fetched at all.
        assertNull(failing.load(BasemapSource.S2_OSM_HYBRID, tile))
        assertEquals(2, calls)

        // A zero-length file on disk counts as a miss; bytes that don't decode give null.
        val file = File(dir, "basemap/OSM_VECTOR/12/3370/1552.pbf").apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) }
        val garbage = BasemapTileStore(dir, fetcher = { byteArrayOf(0x1A, 0x7F) })
        assertNull(garbage.load(BasemapSource.OSM_VECTOR, tile))
        assertEquals(2L, file.length())
    }
}
