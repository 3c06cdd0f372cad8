/*
 * Test tags for the toggle container and for its wire and ribbon segments.
 */
package com.galvevan.feature.pipeline.preview

/**
 * 管线显示模式切换的稳定测试 / 自动化锚点。
 */
object PipeRenderModeToggleTags {
    const val ROOT = "pipe_render_mode_toggle"
    const val WIRE = "pipe_render_mode_wire"
    const val RIBBON = "pipe_render_mode_ribbon"
}
