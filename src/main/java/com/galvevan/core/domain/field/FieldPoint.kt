package com.galvevan.core.domain.field

/** 站点本地平面坐标（东向、北向，单位 m）。 */
data class FieldPoint(val eastM: Double, val northM: Double)
