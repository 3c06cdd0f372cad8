package com.galvevan.core.gl

/**
 * A texture coordinate on the terrain imagery: u grows eastward from the west edge, v southward
 * from the north edge, both in 0..1.
 */
data class TerrainUv(val u: Float, val v: Float)
