/*
 * Decides whether a top bar can show all of its actions inline or must fold the rest into an
 * overflow menu, from the width the bar receives.
 */
package com.galvevan.feature.pipeline

/** 顶栏操作排布策略：宽屏全部平铺，窄屏只露出前几项，其余收进「更多」。 */
object TopBarActionPolicy {
    /** 每个顶栏操作按钮占用的宽度（dp），含导航图标与间距的余量另计。 */
    const val ACTION_WIDTH_DP: Int = 72
    const val NAVIGATION_WIDTH_DP: Int = 56

    data class Layout(val hasOverflow: Boolean, val inlineCount: Int)

    fun resolve(totalActions: Int, availableWidthDp: Int, narrowInlineActions: Int): Layout {
        val fitsAll = NAVIGATION_WIDTH_DP + totalActions * ACTION_WIDTH_DP <= availableWidthDp
        return if (fitsAll) Layout(hasOverflow = false, inlineCount = totalActions)
        else Layout(hasOverflow = true, inlineCount = narrowInlineActions.coerceIn(0, totalActions))
    }
}
