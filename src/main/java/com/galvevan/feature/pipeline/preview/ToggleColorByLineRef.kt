/*
 * Zero-argument callback that calls the view model's toggleColorByLine each time.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleColorByLineRef(
    private val viewModel: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleColorByLine()
    }
}
