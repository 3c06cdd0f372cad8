package com.galvevan.core.domain.tiles

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TileIndexAssetTest {
    @Test
    fun shippedIndexListsOnlyTilesThatAreShipped() {
        val index = TileIndex.parse(File("src/main/assets/tiles/index.json").readText())
        assertEquals(16, index.z)
        assertEquals(1, index.count)
        index.keys.forEach { assertTrue("$it", File("src/main/assets/tiles/16/${it.x}/${it.y}.${index.format}").isFile) }
    }
}
