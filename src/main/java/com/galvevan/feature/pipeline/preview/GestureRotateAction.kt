/*
 * Forwards yaw and pitch, in that order, to PreviewViewModel.onRotate as a gesture callback.
 */
package com.galvevan.feature.pipeline.preview

private class GestureRotateAction(private val viewModel: PreviewViewModel) : (Double, Double) -> Unit {
    override fun invoke(yaw: Double, pitch: Double) = viewModel.onRotate(yaw, pitch)
}
