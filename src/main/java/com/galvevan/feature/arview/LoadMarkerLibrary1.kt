/*
 * Wraps ArViewModel.loadMarkerLibrary as a no-argument callback, identical to LoadMarkerLibrary2.
 */
package com.galvevan.feature.arview

internal class LoadMarkerLibrary1(private val viewModel: ArViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadMarkerLibrary()
    }
}
