/*
 * Holds constants plus one mapping; the 48 dp touch height is 12 dp taller than the 36 dp visual
 * segment height.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.gl.PipeRenderMode

/**
 * 管线显示模式切换的交互规格：触控目标、固定总宽、分段点击 toast 等。
 */
object PipeRenderModeToggleSpec {
    /** 单段触控高度（dp）。 */
    const val TOUCH_TARGET_HEIGHT_DP: Int = 48

    /** 分段整体视觉高度（dp）。 */
    const val SEGMENT_HEIGHT_DP: Int = 36

    /** 切换器固定总宽（dp）。 */
    const val TOTAL_WIDTH_DP: Int = 132

    /** 水平内边距（dp）。 */
    const val HORIZONTAL_PADDING_DP: Int = 12

    /** 圆角半径（dp）。 */
    const val CORNER_RADIUS_DP: Int = 10

    /** 「线框」分段文案。 */
    const val WIRE_LABEL: String = "线框"

    /** 「粗线」分段文案。 */
    const val RIBBON_LABEL: String = "粗线"

    /** 把 [mode] 映射为点击对应分段时的 toast 文案。 */
    fun toastText(mode: PipeRenderMode): String = when (mode) {
        // The when has no else branch, so adding a mode stops compilation until that mode gets a
        // toast text here.
        PipeRenderMode.WIRE -> "管线：线框"
        PipeRenderMode.RIBBON -> "管线：粗线（三角带）"
    }
}
