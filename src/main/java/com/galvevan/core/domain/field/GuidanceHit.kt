package com.galvevan.core.domain.field

/** 指向一个关键点的导览结果：距离与方位角。 */
data class GuidanceHit(val keyPoint: KeyPoint, val distanceM: Double, val bearingDeg: Double)
