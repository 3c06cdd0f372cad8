package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.geo.PlanPoint

/**
 * 挂接点拓扑物化结果。
 *
 * @property points **增强折线**点列（实坐标，沿宿主折线序）：段内的挂接点被插入为顶点，
 *   落在原顶点上的挂接点复用该原顶点；段内去重键 = `(所属段, 造点坐标)`。
 * @property junctions 每个挂接点的落点 + 增强折线索引 + clamp 后 chainage + clamp 标记（顺序 =
 *   chainage 升序稳定排序）。
 * @property hostLengthMm 宿主总长（mm，= 原折线累计弧长末端）。
 * @property degrees 设计度数：按挂接点所在顶点分组，按顶点索引升序。
 */
data class MaterializedPolyline(
    val points: List<PlanPoint>,
    val junctions: List<MaterializedJunction>,
    val hostLengthMm: Double,
    val degrees: List<JunctionDegree>
)
