/*
 * Fetches one tile of a given source as a suspending call.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.TileId

interface BasemapTileLoader {
    suspend fun load(source: BasemapSource, tile: TileId): BasemapPayload?
}
