/*
 * Chooses the preview layout tier from the available width and height, then derives how far the
 * terrain badge sits above the bottom edge for that tier.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 预览页布局档位判定 + 浮层定位。
 */
object PreviewLayout {
    /** 宽展开屏最小宽度（dp）。达到此宽度且宽度 >= 高度时为 Expanded。 */
    const val EXPANDED_MIN_WIDTH_DP: Int = 840

    /** 中等屏最小宽度（dp）。 */
    const val MEDIUM_MIN_WIDTH_DP: Int = 600

    /**
     * @param widthDp 可用宽度（dp）
     * @param heightDp 可用高度（dp）
     */
    fun resolve(widthDp: Int, heightDp: Int): PreviewLayoutTier = when {
        // Expanded also needs width at least equal to height, so a 900 by 1000 dp window drops to
        // Medium.
        widthDp >= EXPANDED_MIN_WIDTH_DP && widthDp >= heightDp -> PreviewLayoutTier.Expanded
        widthDp >= MEDIUM_MIN_WIDTH_DP -> PreviewLayoutTier.Medium
        else -> PreviewLayoutTier.Compact
    }

    /**
     * 计算地形贴图标识相对预览底边的上浮偏移。
     *
     * Expanded 固定为 8dp；其余档位为底部 overlay 超出部分（不小于 0）再加 8dp。
     *
     * @param overlayHeightDp 底部 overlay 高度（dp）
     * @param overlayTopInsetDp overlay 起于底边上方的距离（dp）
     */
    fun bottomBadgeInset(
        tier: PreviewLayoutTier,
        overlayHeightDp: Dp,
        overlayTopInsetDp: Dp,
    ): Dp {
        if (tier == PreviewLayoutTier.Expanded) return 8.dp
        // For example, a 100 dp overlay with a 60 dp top inset gives 40 dp, placing the badge 48
        // dp up; negative results clamp to 0.
        val belowNav = (overlayHeightDp - overlayTopInsetDp).coerceAtLeast(0.dp)
        return belowNav + 8.dp
    }
}
