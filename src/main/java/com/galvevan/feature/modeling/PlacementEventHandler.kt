/*
 * Forwards every collected AR placement event to the view model's onArPlacement handler, one at a
 * time in arrival order.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.ar.api.PlacementEvent

import kotlinx.coroutines.flow.FlowCollector

internal class PlacementEventHandler(
  private val viewModel: ModelingViewModel,
) : FlowCollector<PlacementEvent> {
  override suspend fun emit(value: PlacementEvent) {
    viewModel.onArPlacement(value)
  }
}
