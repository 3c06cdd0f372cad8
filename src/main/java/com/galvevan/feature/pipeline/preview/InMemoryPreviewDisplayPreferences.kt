/*
 * Holds the preview render config and the pipe render mode in fields only, so saved values last as
 * long as this instance and start from the constructor defaults.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.gl.PipeRenderMode
import com.galvevan.core.gl.PreviewRenderConfig

class InMemoryPreviewDisplayPreferences(
    initial: PreviewRenderConfig = PreviewRenderConfig(),
    initialPipeRenderMode: PipeRenderMode = PipeRenderMode.DEFAULT,
) : PreviewDisplayPreferences {
    private var config: PreviewRenderConfig = initial
    private var pipeRenderMode: PipeRenderMode = initialPipeRenderMode
    /**
     * Every accessor locks the same instance, so a save on one thread is seen by later loads on
     * another.
     */
    @Synchronized override fun load(): PreviewRenderConfig = config
    @Synchronized override fun save(config: PreviewRenderConfig) { this.config = config }
    @Synchronized override fun loadPipeRenderMode(): PipeRenderMode = pipeRenderMode
    @Synchronized override fun savePipeRenderMode(mode: PipeRenderMode) { pipeRenderMode = mode }
}
