package com.galvevan.core.domain.ins

/** 垂直分量加速度样本。 */
data class VerticalAccelSample(val timeMs: Long, val value: Double)
