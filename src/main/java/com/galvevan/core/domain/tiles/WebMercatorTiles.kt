/*
 * Offers Web Mercator tile helpers at a given zoom that delegate the tile math to SlippyTiles.
 * They convert its TileBounds into the scene's GeoLatLonBounds. They also turn a lat/lon box into
 * an inclusive range of tile columns and rows, which TileSelector walks.
 */
package com.galvevan.core.domain.tiles

import com.galvevan.core.domain.geo.SlippyTiles
import com.galvevan.core.domain.geo.TileBounds
import com.galvevan.core.domain.geo.TileId
import com.galvevan.core.domain.scene3d.GeoLatLonBounds

object WebMercatorTiles {
    fun tileX(
        lonDeg: Double,
        z: Int,
    ): Int = SlippyTiles.tileX(lonDeg, z)

    fun tileY(
        latDeg: Double,
        z: Int,
    ): Int = SlippyTiles.tileY(latDeg, z)

    fun tileAt(
        latDeg: Double,
        lonDeg: Double,
        z: Int,
    ): Pair<Int, Int> = tileX(lonDeg, z) to tileY(latDeg, z)

    fun bounds(
        z: Int,
        x: Int,
        y: Int,
    ): GeoLatLonBounds = toGeoBounds(SlippyTiles.tileBounds(TileId(z, x, y)))

    /**
     * Returns null for non-finite edges or for north below south. North maps to y0 because slippy
     * tile rows count southward, and min/max orders both axes so that x0 ≤ x1 and y0 ≤ y1 hold for
     * any input.
     */
    fun range(
        bounds: GeoLatLonBounds,
        z: Int,
    ): TileRange? {
        if (!bounds.southDeg.isFinite() || !bounds.westDeg.isFinite() || !bounds.northDeg.isFinite() || !bounds.eastDeg.isFinite()) {
            return null
        }
        if (bounds.northDeg < bounds.southDeg) return null
        val x0 = tileX(bounds.westDeg, z)
        val x1 = tileX(bounds.eastDeg, z)
        val y0 = tileY(bounds.northDeg, z)
        val y1 = tileY(bounds.southDeg, z)
        return TileRange(
            z = z,
            x0 = minOf(x0, x1),
            x1 = maxOf(x0, x1),
            y0 = minOf(y0, y1),
            y1 = maxOf(y0, y1),
        )
    }

    /**
     * Renames the fields: latMin becomes south, latMax north, lonMin west and lonMax east.
     */
    private fun toGeoBounds(bounds: TileBounds): GeoLatLonBounds =
        GeoLatLonBounds(
            southDeg = bounds.latMin,
            westDeg = bounds.lonMin,
            northDeg = bounds.latMax,
            eastDeg = bounds.lonMax,
        )
}
