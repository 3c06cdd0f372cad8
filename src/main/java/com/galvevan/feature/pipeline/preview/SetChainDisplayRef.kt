/*
 * Adapts the view model's setChainDisplay into a (Boolean) -> Unit callback.
 */
package com.galvevan.feature.pipeline.preview

private class SetChainDisplayRef(
    private val viewModel: PreviewViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChainDisplay(enabled)
    }
}
