/*
 * Fixed shift, rotation and scale values, packed into the forward and inverse SevenParams used by
 * the datum conversions.
 */
package com.galvevan.core.domain.geo

/** Regional 7 parameters for WGS84 <-> CGCS2000. Rotations are in radians. */
object RegionSevenParams {
    const val DX: Double = -86.15
    const val DY: Double = -16.82
    const val DZ: Double = 112.33
    const val SCALE: Double = 0.000_003_15

    val WX: Double = -8.901170823940078e-06
    val WY: Double = 1.2028216129736018e-05
    val WZ: Double = 6.588611737328194e-06

    val FORWARD = SevenParams(DX, DY, DZ, WX, WY, WZ, SCALE)
    /**
     * Built by negating every parameter of FORWARD.
     */
    val INVERSE = SevenParams(-DX, -DY, -DZ, -WX, -WY, -WZ, -SCALE)
}
