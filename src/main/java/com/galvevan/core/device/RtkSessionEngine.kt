/*
 * Maps the RTK solution quality to the domain-layer position quality, one value for each value of
 * the same name.
 */
package com.galvevan.core.device

import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.rtk.api.SolutionQuality

/** 将 RTK 解算质量映射为领域层定位质量。 */
internal fun SolutionQuality.toPositionQuality(): PositionQuality = when (this) {
    SolutionQuality.FIXED -> PositionQuality.FIXED
    SolutionQuality.FLOAT -> PositionQuality.FLOAT
    SolutionQuality.SINGLE -> PositionQuality.SINGLE
    SolutionQuality.INVALID -> PositionQuality.INVALID
}
