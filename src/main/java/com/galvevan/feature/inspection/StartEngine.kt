/*
 * Starts the RTK session engine and discards any failure thrown by start.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.device.RtkSessionEngine

internal suspend fun startEngine(engine: RtkSessionEngine) {
    runCatching { engine.start() }
}
