/*
 * Starts the RTK engine and writes either a success message or a failure message into the view
 * model's shared UI state.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.common.Outcome
import com.galvevan.core.device.RtkSessionEngine

import kotlinx.coroutines.flow.update

/** Starts the [RtkSessionEngine] and reports the resulting [Outcome] in the UI state. */
internal suspend fun ModelingViewModel.startSessionTask(engine: RtkSessionEngine) {
    // A failure message shows the reason's detail and falls back to its code when the detail is
    // null.
    when (val outcome = engine.start()) {
        is Outcome.Ok -> _state.update { it.copy(message = "RTK 会话已启动") }
        is Outcome.Failure ->
            _state.update { it.copy(message = "RTK 启动失败：${outcome.reason.detail ?: outcome.reason.code}") }
    }
}
