/*
 * Each orientation has one threshold and one non-overflow slot, so landscape never yields
 * SECOND_ROW and portrait never yields INLINE.
 */
package com.galvevan.feature.pipeline.preview

/**
 * 主预览管线显示模式开关的布局归宿。
 *
 * 按画幅 + 宽度决定开关放在「行内开关槽 / 第二行 / 溢出菜单」，独立于 [PreviewLayout] 的档位裁决。
 */
object PipeRenderModeTogglePlacement {

    /** 横屏下把开关放进行内开关槽的最小可用宽度（dp）。 */
    const val INLINE_MIN_LANDSCAPE_WIDTH_DP: Int = 600

    /** 竖屏下把开关置于开关行下方第二行的最小屏幕宽度（dp）；更窄时退溢出菜单。 */
    const val SECOND_ROW_MIN_PORTRAIT_WIDTH_DP: Int = 320

    /** 开关归宿槽位。 */
    enum class Slot { INLINE, SECOND_ROW, OVERFLOW }

    /**
     * 裁决开关归宿。
     *
     * @param isLandscape 横向画幅时为 true。
     * @param widthDp 当前可用宽度（dp）。
     */
    fun resolve(isLandscape: Boolean, widthDp: Int): Slot {
        return if (isLandscape) {
            // The check is inclusive: 600 dp is inline and 599 dp overflows.
            if (widthDp >= INLINE_MIN_LANDSCAPE_WIDTH_DP) Slot.INLINE else Slot.OVERFLOW
        } else {
            // For example, 360 dp in portrait gives the second row and 300 dp gives overflow.
            if (widthDp >= SECOND_ROW_MIN_PORTRAIT_WIDTH_DP) Slot.SECOND_ROW else Slot.OVERFLOW
        }
    }
}
