package com.galvevan.core.domain.tiles

/**
 * 瓦片选取范围 —— 瓦片索引包围盒，[x0]..[x1] 与 [y0]..[y1] 两端均包含。
 */
data class TileRange(
    val z: Int,
    val x0: Int,
    val x1: Int,
    val y0: Int,
    val y1: Int,
) {
    /** 范围内瓦片总数。 */
    val count: Int get() = (x1 - x0 + 1) * (y1 - y0 + 1)
}
