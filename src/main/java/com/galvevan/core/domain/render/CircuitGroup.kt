package com.galvevan.core.domain.render

/** 一个管路/回路（线路分组）：它的边 id 与点 id 集合。 */
data class CircuitGroup(
    val circuit: String,
    val segmentIds: List<String>,
    val nodeIds: List<String>,
)
