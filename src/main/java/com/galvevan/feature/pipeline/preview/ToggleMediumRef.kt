/*
 * Adapts the view model's toggleMedium into a (String) -> Unit callback.
 */
package com.galvevan.feature.pipeline.preview

private class ToggleMediumRef(
    private val viewModel: PreviewViewModel,
) : (String) -> Unit {
    override fun invoke(medium: String) {
        viewModel.toggleMedium(medium)
    }
}
