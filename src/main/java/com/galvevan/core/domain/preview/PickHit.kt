package com.galvevan.core.domain.preview

import com.galvevan.core.domain.scene3d.SceneSpan3

/**
 * 一次 3D 点选命中：命中条目的 [itemId]、命中点 [point] 以及命中距离 [distanceM]（米）。
 */
data class PickHit(
    val itemId: String,
    val point: SceneSpan3,
    val distanceM: Double,
)
