/*
 * Forwards dx and dy to PreviewViewModel.onRotate, the call view-mode rotation also uses.
 */
package com.galvevan.feature.pipeline.preview

private class EditRotateAction(private val viewModel: PreviewViewModel) : (Double, Double) -> Unit {
    override fun invoke(dx: Double, dy: Double) = viewModel.onRotate(dx, dy)
}
