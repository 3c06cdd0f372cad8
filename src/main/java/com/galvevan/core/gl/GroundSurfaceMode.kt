/*
 * Lists the two ground surface styles that GroundDrawPolicy chooses between.
 */
package com.galvevan.core.gl

enum class GroundSurfaceMode {
    /** DEM heightfield terrain mesh under the pipes. */
    TERRAIN_DEM,

    /** Imagery draped on a flat ground plane. */
    S2_IMAGERY,
}
