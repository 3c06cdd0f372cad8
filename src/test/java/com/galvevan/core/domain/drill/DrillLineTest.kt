/*
 * Checks that DrillLine collapses near-coincident vertices, measures chainage and signed lateral
 * offset against a polyline of a 10 m east leg then a 10 m north leg, and clamps interpolation
 * past the end.
 */
package com.galvevan.core.domain.drill

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DrillLineTest {
    @Test
    fun projectionGivesChainageAndSignedOffsetAlongTheLine() {
        // The 0.01 m second vertex is dropped, so 3 points remain and the length is 10 + 10 = 20
        // m.
        val line = DrillLine.build(listOf(Vec2(0.0, 0.0), Vec2(0.01, 0.0), Vec2(10.0, 0.0), Vec2(10.0, 10.0)))!!
        assertEquals(3, line.points.size)
        assertEquals(20.0, line.totalM, 1e-9)
        // (4, 2) lies 4 m along the east leg and 2 m to its left, giving a positive offset.
        val left = line.project(Vec2(4.0, 2.0))
        assertEquals(4.0, left.chainageM, 1e-9)
        assertEquals(2.0, left.lateralM, 1e-9)
        // (12, 6) lies 2 m right of the north leg at y = 6, so chainage is 10 + 6 = 16 on segment
        // index 1 and the offset is negative.
        val right = line.project(Vec2(12.0, 6.0))
        assertEquals(16.0, right.chainageM, 1e-9)
        assertEquals(-2.0, right.lateralM, 1e-9)
        assertEquals(1, right.segmentIndex)
        assertEquals(Vec2(10.0, 5.0), line.pointAt(15.0))
        // A chainage past the 20 m total clamps to the last vertex.
        assertEquals(Vec2(10.0, 10.0), line.pointAt(99.0))
        // Two points only 0.02 m apart give no line at all.
        assertNull(DrillLine.build(listOf(Vec2(0.0, 0.0), Vec2(0.02, 0.0))))
    }
}
