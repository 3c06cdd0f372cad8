/*
 * Session lifecycle calls: create and resume can fail and report through Outcome, pause is not a
 * suspend call, and progress shows in the state flow.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.Outcome
import kotlinx.coroutines.flow.StateFlow

interface ArSessionController {
    suspend fun create(config: ArSessionConfig): Outcome<Unit>
    suspend fun resume(): Outcome<Unit>
    fun pause()
    suspend fun destroy()
    suspend fun setDepthMode(mode: DepthMode)
    val state: StateFlow<ArSessionState>
}
