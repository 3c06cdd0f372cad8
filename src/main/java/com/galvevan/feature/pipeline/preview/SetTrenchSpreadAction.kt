/*
 * Wraps PreviewViewModel.setTrenchSpread as a Boolean function, forwarding the spread flag
 * unchanged.
 */
package com.galvevan.feature.pipeline.preview

private class SetTrenchSpreadAction(private val viewModel: PreviewViewModel) : (Boolean) -> Unit {
    override fun invoke(spread: Boolean) = viewModel.setTrenchSpread(spread)
}
