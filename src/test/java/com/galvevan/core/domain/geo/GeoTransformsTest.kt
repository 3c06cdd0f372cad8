/*
 * Checks the WGS84/CGCS2000 seven-parameter transform and its inverse, a DefaultGeoBridge round
 * trip through millimetre plan coordinates, and the Web Mercator tile lookup against tile bounds.
 */
package com.galvevan.core.domain.geo

import com.galvevan.core.domain.tiles.WebMercatorTiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoTransformsTest {
    @Test
    fun sevenParameterTransformMovesThePointAndItsInverseBringsItBack() {
        val wgs = GeoPoint(35.58, 109.25, 1000.0)
        val cgcs = wgs84ToCgcs2000(wgs)
        // Roughly 111 km per degree turns the degree difference into metres, with longitude scaled
        // like latitude. The transform must move the point by more than 1 m.
        val shiftM = hypot(cgcs.latDeg - wgs.latDeg, cgcs.lonDeg - wgs.lonDeg) * 111_000.0
        assertTrue("shift $shiftM m", shiftM > 1.0)
        val back = cgcs2000ToWgs84(cgcs)
        assertEquals(wgs.latDeg, back.latDeg, 1e-6)
        assertEquals(wgs.lonDeg, back.lonDeg, 1e-6)
        // Altitude only has to come back within 5 cm.
        assertEquals(wgs.altM, back.altM, 0.05)
    }

    @Test
    fun geoBridgeRoundTripsAFixThroughMillimetrePlanCoordinates() {
        val bridge = DefaultGeoBridge()
        // wgs84ToPlan returns a nullable point, and the !! asserts that an in-range fix converts.
        val plan = bridge.wgs84ToPlan(35.58, 108.3, 950.0)!!
        val back = bridge.planToWgs84(plan.xMm, plan.yMm, plan.altMm)!!
        assertEquals(35.58, back.latDeg, 1e-7)
        assertEquals(108.3, back.lonDeg, 1e-7)
        assertEquals(950.0, back.altM, 0.01)
        // A latitude of 91° is out of range and gives null instead of a point.
        assertNull(bridge.wgs84ToPlan(91.0, 108.0, 0.0))
    }

    @Test
    fun webMercatorTileContainsThePointItWasPickedFor() {
        // At zoom 1 a point south of the equator and east of Greenwich falls in tile (1, 1), so
        // tile y grows southward.
        assertEquals(1 to 1, WebMercatorTiles.tileAt(-10.0, 10.0, 1))
        val (x, y) = WebMercatorTiles.tileAt(35.58, 109.25, 15)
        val b = WebMercatorTiles.bounds(15, x, y)
        assertTrue(35.58 in b.southDeg..b.northDeg && 109.25 in b.westDeg..b.eastDeg)
        // The top edge of tile row 0 is the Web Mercator latitude limit of about 85.0511°.
        assertEquals(85.0511, WebMercatorTiles.bounds(1, 0, 0).northDeg, 1e-4)
    }

    private fun hypot(a: Double, b: Double) = kotlin.math.hypot(a, b)
}
