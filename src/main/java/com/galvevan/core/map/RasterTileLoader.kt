package com.galvevan.core.map

import android.graphics.Bitmap
import com.galvevan.core.domain.geo.TileId

/**
 * RasterTileLoader · 取一张栅格瓦片的 [Bitmap]。
 *
 * 契约：入参 source + tile · null = 无位图（矢量源/未配模板/取数失败/无网）。
 *
 * 由 [BasemapTileStore] 实现（复用同一落盘缓存 + 内存缓存）。
 */
interface RasterTileLoader {
    /**
     * 取 [tile] 在 [source] 下的栅格位图；失败/无位图回 null。
     * 注：suspending（内部 IO 解码）· 协程取消透传。
     */
    suspend fun loadRaster(source: BasemapSource, tile: TileId): Bitmap?
}
