package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Pose
import kotlinx.serialization.Serializable

/**
 * 可持久化的锚点记录。
 *
 * @property id      领域 id。
 * @property areaId  所属区域 id，用作 loadForArea 维度。
 * @property kind    锚点类型。
 * @property pose    锚点位姿。
 */
@Serializable
data class AnchorRecord(
    val id: String,
    val areaId: String,
    val kind: AnchorKind,
    val markerName: String? = null,
    val pose: Pose,
    val alignmentId: String? = null,
    val validRadiusM: Float? = null,
    val createdAt: Long,
)
