/*
 * Defines GNSS fix tiers with label, confidence flag and ARGB color, maps each PositionQuality to
 * one tier and gives each tier a fusion weight.
 */
package com.galvevan.core.domain.field

import com.galvevan.core.domain.drift.PositionQuality

/** GNSS 定位解等级：显示文案、是否高置信、显示颜色（ARGB）。 */
enum class FixTier(val label: String, val highConfidence: Boolean, val colorArgb: Int) {
    /**
     * Only FIXED is high-confidence.
     */
    FIXED("固定解", true, 0xFF2E7D32.toInt()),
    FLOAT("浮动解", false, 0xFFF9A825.toInt()),
    SINGLE("单点解", false, 0xFFEF6C00.toInt()),
    NONE("无解", false, 0xFF9E9E9E.toInt());

    companion object {
        fun of(quality: PositionQuality): FixTier = when (quality) {
            PositionQuality.FIXED -> FIXED
            PositionQuality.FLOAT -> FLOAT
            PositionQuality.SINGLE -> SINGLE
            PositionQuality.INVALID -> NONE
        }

        /** 融合权重：固定=1.0，浮动=0.5，单点=0.2，无解=0.0。 */
        fun weight(tier: FixTier): Double = when (tier) {
            // Both whens are exhaustive over enums, so a new constant must be mapped in each.
            FIXED -> 1.0
            FLOAT -> 0.5
            SINGLE -> 0.2
            NONE -> 0.0
        }
    }
}
