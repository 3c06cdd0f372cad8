package com.galvevan.core.domain.modeling

/**
 * 步进选项：人显米数（"0.1 m"/"1 m"）+ 对应 mm 数（100/1000）。
 */
data class NudgeStep(val label: String, val deltaMm: Long)
