/*
 * Wraps ArViewModel.loadMarkerLibrary as a no-argument callback, identical to LoadMarkerLibrary1.
 */
package com.galvevan.feature.arview

internal class LoadMarkerLibrary2(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMarkerLibrary()
    }
}
