package com.galvevan.feature.modeling

import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.modeling.ModelingDraft

/** 进行中的分支草稿。 */
public data class BranchState(
    val hostSegmentId: String,
    val anchorIndex: Int,
    val junctionType: JunctionType,
    /** 宿主管段上的锚点里程（m）。 */
    val chainageM: Double,
    val name: String,
    /** 分叉根节点 id，可为 null。 */
    val startNodeId: String?,
    /** 根节点吸附标签，可为 null。 */
    val snapLabel: String?,
    val draft: ModelingDraft,
)
