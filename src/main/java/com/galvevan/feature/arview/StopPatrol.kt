/*
 * Wraps ArViewModel.stopPatrol as a no-argument callback; StartPatrol forwards the counterpart.
 */
package com.galvevan.feature.arview

internal class StopPatrol(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.stopPatrol()
    }
}
