package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.geo.PlanPoint

/**
 * 一个已物化的挂接点。
 *
 * @property point 挂接点实坐标（段内插值点，或就地落点所在原顶点的坐标）。
 * @property vertexIndex 挂接点在增强折线 `MaterializedPolyline.points` 中的点索引。
 * @property chainageM clamp 后沿宿主的 chainage（m）。
 * @property clamped 该点 chainage 是否被范围策略改动过（clamp 到端点或非有限取 0）。
 */
data class MaterializedJunction(
    val junction: SegmentJunction,
    val point: PlanPoint,
    val vertexIndex: Int,
    val chainageM: Double,
    val clamped: Boolean
)
