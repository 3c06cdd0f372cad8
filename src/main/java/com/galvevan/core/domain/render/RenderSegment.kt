package com.galvevan.core.domain.render

import com.galvevan.core.domain.topology.ScenePoint

/** 一段可渲染的边：起止点、长度、线缆型号与备注。 */
data class RenderSegment(
    val id: String,
    val circuit: String,
    val from: ScenePoint,
    val to: ScenePoint,
    val lengthM: Double,
    val cableModel: String,
    val remark: String,
    /** 该段对应的台账条目 id。 */
    val ledgerIds: List<String> = emptyList(),
)
