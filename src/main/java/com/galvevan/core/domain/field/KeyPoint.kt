package com.galvevan.core.domain.field

/** 关键点：ID、名称、类型标注与本地平面坐标（单位 m）。 */
data class KeyPoint(
    val id: String,
    val name: String,
    val kindLabel: String,
    val eastM: Double,
    val northM: Double,
)
