package com.galvevan.core.domain.modeling

/**
 * 草稿校验阈值。所有阈值均可调。
 */
data class ModelingValidationConfig(
    /**
     * 单次编辑段长相对变化上限。
     * 比较在 mm 单位下做。
     */
    val maxLengthChangeRatio: Double = 0.15,

    /**
     * 折线内相邻点的"重合判定"阈值（**米**）。距离严格小于此值即视为非法重合。
     */
    val minSegmentLengthM: Double = 0.05,

    /**
     * 终点埋深安全值的合法区间（**米**）。落在区间外视为非法值，但仅给 WARN。
     *
     * 默认 `0..3 m`。
     */
    val depthDomainM: ClosedRange<Double> = 0.0..3.0,

    /**
     * 挂接点沿线位置的允许误差范围（**米**）：`chainage` 不得小于 `-tolerance`，也不得大于
     * 草稿长度 + `tolerance`。
     */
    val chainageToleranceM: Double = 1e-6,
)
