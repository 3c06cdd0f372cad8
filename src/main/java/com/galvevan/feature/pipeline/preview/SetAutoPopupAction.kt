/*
 * Wraps PreviewViewModel.setAutoPopup as a Boolean function, forwarding the enabled flag
 * unchanged.
 */
package com.galvevan.feature.pipeline.preview

private class SetAutoPopupAction(private val viewModel: PreviewViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setAutoPopup(enabled)
}
