/*
 * Stops the RTK engine, then records a stopped message in the UI state.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.device.RtkSessionEngine

import kotlinx.coroutines.flow.update

/** Stops the RTK session and reports it in the UI state. */
internal suspend fun ModelingViewModel.stopSessionTask(engine: RtkSessionEngine) {
    // The message is written only after stop returns.
    engine.stop()
    _state.update { it.copy(message = "RTK 会话已停止") }
}
