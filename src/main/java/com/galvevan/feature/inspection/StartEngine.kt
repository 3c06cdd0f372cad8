/*
 * Starts the RTK session engine and discards any failure thrown by start other than cancellation.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.device.RtkSessionEngine
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun startEngine(engine: RtkSessionEngine) {
    runCatching { engine.start() }.onFailure { if (it is CancellationException) throw it }
}
