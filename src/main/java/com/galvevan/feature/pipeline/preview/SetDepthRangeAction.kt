/*
 * Wraps PreviewViewModel.setDepthRange as a two-Double function, forwarding min then max in order.
 */
package com.galvevan.feature.pipeline.preview

private class SetDepthRangeAction(private val viewModel: PreviewViewModel) : (Double, Double) -> Unit {
    override fun invoke(min: Double, max: Double) = viewModel.setDepthRange(min, max)
}
