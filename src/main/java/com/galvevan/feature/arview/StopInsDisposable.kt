/*
 * Returned from a DisposableEffect, so that leaving composition calls the view model's stopIns
 * exactly once.
 */
package com.galvevan.feature.arview

import androidx.compose.runtime.DisposableEffectResult

/** Stops the inertial tracking when the effect leaves the composition. */
class StopInsDisposable(private val viewModel: ArViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopIns()
    }
}
