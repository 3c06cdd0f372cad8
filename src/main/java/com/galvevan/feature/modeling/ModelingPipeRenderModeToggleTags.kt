/*
 * Stable test tags for the toggle's root and its thick-line and wireframe options.
 */
package com.galvevan.feature.modeling

/** 模型页粗线/线框模式切换按钮稳定测试 tag。 */
object ModelingPipeRenderModeToggleTags {
    const val ROOT = "modeling_pipe_render_mode_toggle"
    const val RIBBON = "modeling_pipe_render_mode_ribbon"
    const val WIRE = "modeling_pipe_render_mode_wire"
}
