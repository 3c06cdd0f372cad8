/*
 * An immutable snapshot of one basemap frame, holding a base tile set and an overlay tile set.
 * Each set has its zoom, requested ids, loaded payloads and failure count, and the getters combine
 * both sets.
 */
package com.galvevan.core.map

import com.galvevan.core.domain.geo.TileId

data class BasemapFrameState(
    val source: BasemapSource = BasemapSource.NONE,
    val zoom: Int = 0,
    val viewZoom: Int = 0,
    val tiles: List<TileId> = emptyList(),
    val payloads: Map<TileId, BasemapPayload> = emptyMap(),
    val loading: Boolean = false,
    val failed: Int = 0,
    val overlayZoom: Int = 0,
    val overlayTiles: List<TileId> = emptyList(),
    val overlayPayloads: Map<TileId, BasemapPayload> = emptyMap(),
    val overlayFailed: Int = 0,
) {
    val hasTiles: Boolean get() = source != BasemapSource.NONE && (payloads.isNotEmpty() || overlayPayloads.isNotEmpty())
    val totalTiles: Int get() = tiles.size + overlayTiles.size
    val loadedTiles: Int get() = payloads.size + overlayPayloads.size
    val failedTiles: Int get() = failed + overlayFailed
    /**
     * The first positive zoom wins: viewZoom 0, overlayZoom 12 and zoom 10 give 12.
     */
    val styleZoom: Int get() = viewZoom.takeIf { it > 0 } ?: overlayZoom.takeIf { it > 0 } ?: zoom
}
