/*
 * Holds domain-wide limits for calibration and a guard that throws IllegalArgumentException for
 * NaN, infinite or out-of-range values.
 */
package com.galvevan.core.domain.calibration

import kotlin.math.abs

// 域内部守卫阈值
const val MAX_COORD_M: Double = 10_000_000.0

const val MAX_SCALE: Double = 1_000.0

const val MIN_SIMILARITY_POINTS: Int = 2

/** 域内部非有限/范围守卫（require 的域不变量）。 */
internal fun requireFiniteInRange(value: Double, name: String) {
    require(!value.isInfinite() && !value.isNaN()) { "$name 非有限: $value" }
    require(abs(value) <= MAX_COORD_M) { "$name 超出上界: $value" }
}
