/*
 * Each collected session state replaces the sess field of the modeling view model's shared state.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.device.SessionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the device session into state. */
internal class SessionStateUpdater(
  private val viewModel: ModelingViewModel,
) : FlowCollector<SessionState> {
  override suspend fun emit(value: SessionState) {
    // update retries its copy if another writer changed the state meanwhile, so other fields set
    // concurrently are kept.
    viewModel._state.update {
      it.copy(
        session = value,
      )
    }
  }
}
