package com.galvevan.feature.modeling

import com.galvevan.core.domain.entity.PipelineNode

/** 候选节点及其距离（米，未知时为 null）。 */
public data class AttributeNodeCandidate(
    val node: PipelineNode,
    val distanceM: Double?,
)
