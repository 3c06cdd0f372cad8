/*
 * Wraps PreviewViewModel.setVerticalScale as a one-Double function, forwarding the scale
 * unchanged.
 */
package com.galvevan.feature.pipeline.preview

private class SetVerticalScaleAction(private val viewModel: PreviewViewModel) : (Double) -> Unit {
    override fun invoke(scale: Double) = viewModel.setVerticalScale(scale)
}
