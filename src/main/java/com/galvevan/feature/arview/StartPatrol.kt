/*
 * Wraps ArViewModel.startPatrol as a no-argument callback; StopPatrol forwards the counterpart.
 */
package com.galvevan.feature.arview

internal class StartPatrol(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.startPatrol()
    }
}
