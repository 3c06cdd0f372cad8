package com.galvevan.core.domain.usecase

import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.Severity

/**
 * 在已有打点上追加缺陷的输入字段。
 */
data class DefectInput(
    val category: DefectCategory,
    val severity: Severity,
    val description: String? = null,
    val measuredValueMm: Int? = null,
    val distanceMm: Int? = null,
)
