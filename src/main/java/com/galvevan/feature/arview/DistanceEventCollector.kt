/*
 * Forwards every distance event from the collected flow straight to the view model's
 * onDistanceEvent handler, unchanged.
 */
package com.galvevan.feature.arview

import com.galvevan.core.ar.api.DistanceEvent
import kotlinx.coroutines.flow.FlowCollector

class DistanceEventCollector(
    private val viewModel: ArViewModel,
) : FlowCollector<DistanceEvent> {
    override suspend fun emit(value: DistanceEvent) {
        viewModel.onDistanceEvent(value)
    }
}
