/*
 * Wraps ArViewModel.realign as a no-argument callback that forwards every call.
 */
package com.galvevan.feature.arview

internal class Realign(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.realign()
    }
}
