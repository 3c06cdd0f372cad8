package com.galvevan.core.domain.modeling

import kotlin.ranges.IntRange

/**
 * 属性校验可配置参数。
 *
 * 管径 / 埋深为 Int（毫米）。区间外仅 WARN；
 * 解析失败或管径非正为 ERROR。
 */
public data class AttributeValidationConfig(
    public val diameterDomainMm: IntRange = 1..5000,
    public val burialDepthDomainMm: IntRange = 0..20000,
)
