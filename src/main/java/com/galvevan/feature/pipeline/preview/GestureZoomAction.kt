/*
 * Forwards a zoom factor unchanged to PreviewViewModel.onZoom as a gesture callback.
 */
package com.galvevan.feature.pipeline.preview

private class GestureZoomAction(private val viewModel: PreviewViewModel) : (Double) -> Unit {
    override fun invoke(factor: Double) = viewModel.onZoom(factor)
}
