/*
 * Fixed dp dimensions and both labels for the modeling page's thick-line versus wireframe pipe
 * render toggle.
 */
package com.galvevan.feature.modeling

/**
 * 模型页粗线/线框模式切换按钮的静态设计基准。
 */
internal object ModelingPipeRenderModeToggleSpec {
    const val TOTAL_WIDTH_DP = 132
    const val SEGMENT_HEIGHT_DP = 36
    const val TOUCH_TARGET_HEIGHT_DP = 48
    const val CORNER_RADIUS_DP = 10
    const val HORIZONTAL_PADDING_DP = 12
    const val RIBBON_LABEL = "粗线"
    const val WIRE_LABEL = "线框"
}
