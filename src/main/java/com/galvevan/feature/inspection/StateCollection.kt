/*
 * Drives view-model status updates from the engine's session-state flow.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.device.RtkSessionEngine

internal suspend fun collectEngineState(
    engine: RtkSessionEngine,
    model: InspectionViewModel,
) {
    // Suspends while the flow keeps emitting, and hands each state to the collector.
    engine.state.collect(SessionStateCollector(model))
}
