/*
 * Adapts PreviewViewModel.toggleDepthBands into a no-argument function value for callers.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleDepthBandsAction(private val viewModel: PreviewViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleDepthBands()
}
