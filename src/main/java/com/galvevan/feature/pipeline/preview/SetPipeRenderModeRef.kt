/*
 * Callback object that passes each chosen pipe render mode straight to the view model.
 */
package com.galvevan.feature.pipeline.preview

import com.galvevan.core.gl.PipeRenderMode

private class SetPipeRenderModeRef(
    private val viewModel: PreviewViewModel,
) : (PipeRenderMode) -> Unit {
    override fun invoke(mode: PipeRenderMode) {
        viewModel.setPipeRenderMode(mode)
    }
}
