package com.galvevan.feature.pipeline.preview

import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig

/**
 * 预览渲染配置与管线显示模式的用户偏好持久化契约。
 */
interface PreviewDisplayPreferences {
    /** 读回已持久化的预览渲染配置。 */
    fun load(): PreviewRenderConfig

    /** 持久化预览渲染配置。 */
    fun save(config: PreviewRenderConfig)

    /** 读回已持久化的管线显示模式（线框 / 粗线）。 */
    fun loadPipeRenderMode(): PipeRenderMode

    /** 持久化管线显示模式。 */
    fun savePipeRenderMode(mode: PipeRenderMode)
}
