/*
 * Grid cell of one zoom level, used as the key of the tile index and the tile caches.
 */
package com.galvevan.core.domain.tiles

/** 单个 z 层级内的瓦片网格坐标 (x, y)。 */
data class TileKey(val x: Int, val y: Int)
