/*
 * Forwards a zoom factor to PreviewViewModel.onZoom, the same call view-mode zoom uses.
 */
package com.galvevan.feature.pipeline.preview

private class EditZoomAction(private val viewModel: PreviewViewModel) : (Double) -> Unit {
    override fun invoke(factor: Double) = viewModel.onZoom(factor)
}
