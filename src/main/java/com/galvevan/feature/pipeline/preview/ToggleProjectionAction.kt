/*
 * Adapts PreviewViewModel.toggleProjection into a no-argument function value for callers.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleProjectionAction(private val viewModel: PreviewViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleProjection()
}
