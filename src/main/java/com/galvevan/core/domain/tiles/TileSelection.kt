package com.galvevan.core.domain.tiles

/** 候选瓦片列表的快照。 */
data class TileSelection(
    /** 当前是否按需拉取瓦片。 */
    val enabled: Boolean,
    /** 算出本次选取时镶嵌图的米/像素值。 */
    val groundResolutionMpp: Double,
    /** 覆盖的场景矩形，可能为 `null`。 */
    val coverage: SceneRect?,
    /** 候选瓦片清单。 */
    val tiles: List<SelectedTile>,
)
