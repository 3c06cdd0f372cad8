/*
 * Adapts PreviewViewModel.toggleGroundBasemap into a no-argument function value for callers.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleGroundBasemapAction(private val viewModel: PreviewViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleGroundBasemap()
}
