/*
 * Forwards each placement event from the collected flow to the view model's onPlacement handler
 * without changing it.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.PlacementEvent
import kotlinx.coroutines.flow.FlowCollector

class PlacementEventCollector(
	private val viewModel: ArViewModel,
) : FlowCollector<PlacementEvent> {
	override suspend fun emit(value: PlacementEvent) {
		viewModel.onPlacement(value)
	}
}
