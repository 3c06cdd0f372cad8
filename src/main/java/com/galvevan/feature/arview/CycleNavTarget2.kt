/*
 * Wraps ArViewModel.cycleNavTarget as a no-argument callback, identical to CycleNavTarget1.
 */
package com.galvevan.feature.arview

internal class CycleNavTarget2(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.cycleNavTarget()
    }
}
