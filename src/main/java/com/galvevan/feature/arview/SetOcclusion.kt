/*
 * Adapts ArViewModel.setOcclusion to a Boolean callback, passing the new value through unchanged.
 */
package com.galvevan.feature.arview

internal class SetOcclusion(private val viewModel: ArViewModel) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.setOcclusion(enabled)
    }
}
