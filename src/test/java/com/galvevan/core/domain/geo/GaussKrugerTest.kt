/*
 * Checks a Gauss–Krüger forward projection and its inverse round trip, and that the zone chosen is
 * the one whose central meridian lies nearest the longitude.
 */
package com.galvevan.core.domain.geo

import org.junit.Assert.assertEquals
import org.junit.Test

class GaussKrugerTest {
    @Test
    fun forwardThenInverseReturnsThePointAndPicksTheNearestZone() {
        val gk = cgcs2000ToGk(34.26, 108.94)
        // Both expected meridians are multiples of 3. 108.94° is 0.94 from 108 and 2.06 from 111,
        // so 108 wins.
        assertEquals(108.0, gk.cmDeg, 0.0)
        val back = gkToCgcs2000(gk.easting, gk.northing, gk.cmDeg)
        assertEquals(34.26, back.latDeg, 1e-8)
        assertEquals(108.94, back.lonDeg, 1e-8)
        // 109.6° is 1.4 from 111 but 1.6 from 108, so 111 wins.
        assertEquals(111.0, gkZone(109.6).cmDeg, 0.0)
    }
}
