/*
 * Wraps PreviewViewModel.setOpacity as a one-Float function, passing the opacity through
 * unchanged.
 */
package com.galvevan.feature.pipeline.preview

private class SetOpacityAction(private val viewModel: PreviewViewModel) : (Float) -> Unit {
    override fun invoke(opacity: Float) = viewModel.setOpacity(opacity)
}
