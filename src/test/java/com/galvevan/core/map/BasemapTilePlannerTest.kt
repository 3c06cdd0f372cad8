/*
 * Checks BasemapTilePlanner: how zooms are chosen per layer from ground resolution and clamped to
 * each source's range. It also checks how the tiles covering a scene rectangle are planned, capped
 * to a square around the centre tile, and ordered by distance from the centre.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.domain.geo.SlippyTiles
import com.galvevan.core.domain.geo.TileId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BasemapTilePlannerTest {
    /**
     * Scene metres are offsets from an origin at 35°, 109°.
     */
    private val frame = SceneGeoFrame.offsetMeters(DefaultGeoBridge(), 35.0, 109.0)

    @Test
    fun layerZoomsFollowGroundResolutionAndEachSourceRange() {
        // 156543 m/px · 0.001 px/m ≈ 157 → log2 ≈ 7.3 → zoom 8 for both layers.
        assertEquals(listOf(8, 8), BasemapTilePlanner.chooseLayerZooms(BasemapSource.S2_OSM_HYBRID, 0.0, 0.001))
        // Very dense views clamp to each component's max zoom (imagery 15, roads 14).
        assertEquals(listOf(15, 14), BasemapTilePlanner.chooseLayerZooms(BasemapSource.S2_OSM_HYBRID, 35.0, 100.0))
        // The NONE source has no layers, so no zooms come back.
        assertEquals(emptyList<Int>(), BasemapTilePlanner.chooseLayerZooms(BasemapSource.NONE, 35.0, 1.0))
        // Zero pixels per metre falls to zoom 0.
        assertEquals(0, WebMercator.zoomForPxPerMeter(35.0, 0.0))
    }

    @Test
    fun planCoversTheRectAndCapsToASquareAroundTheCenter() {
        // A 10 km square centred on the frame origin.
        val rect = BasemapTilePlanner.SceneRect(-5000.0, -5000.0, 5000.0, 5000.0)
        val full = BasemapTilePlanner.plan(frame, rect, 14)
        assertFalse(full.capped)
        val xs = full.tiles.map { it.x }.toSet()
        val ys = full.tiles.map { it.y }.toSet()
        // The plan forms a full grid: one tile for every pair of distinct x and y.
        assertEquals(xs.size * ys.size, full.tiles.size)
        // The tile under the origin is part of the plan.
        assertTrue(SlippyTiles.tileOf(35.0, 109.0, 14) in full.tiles)

        // A cap of 9 tiles keeps the 3×3 block around the centre tile and marks the plan as
        // capped.
        val capped = BasemapTilePlanner.plan(frame, rect, 14, maxTiles = 9)
        assertTrue(capped.capped)
        val center = SlippyTiles.tileOf(35.0, 109.0, 14)
        val ring = (-1..1).flatMap { dx -> (-1..1).map { dy -> TileId(14, center.x + dx, center.y + dy) } }
        // Capped tiles come sorted by x, then by y.
        assertEquals(ring.sortedWith(compareBy({ it.x }, { it.y })), capped.tiles)

        // Nearest tile first when ordering by distance to the rect center.
        assertEquals(center, BasemapTilePlanner.orderByCenterDistance(frame, rect, full.tiles).first())
    }
}
