/*
 * Adapts PreviewViewModel.toggleGround into a no-argument function value for callers.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleGroundAction(private val viewModel: PreviewViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleGround()
}
