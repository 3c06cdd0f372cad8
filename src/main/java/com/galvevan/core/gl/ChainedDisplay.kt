package com.galvevan.core.gl

import com.galvevan.core.domain.scene3d.SceneItem

/**
 * 3D 预览的展示链条：合并后的显示段 [items]，以及把原始段 id 解析回显示段的映射。
 */
data class ChainedDisplay(
    /** 展示用的场景条目。 */
    val items: List<SceneItem>,
    /** 原始 segment id → 合并显示段 id（拾取解析用）。 */
    val segmentToDisplay: Map<String, String>,
    /** 显示段 id → 该段覆盖的成员 id 列表。 */
    val displayMembers: Map<String, List<String>> = emptyMap(),
)
