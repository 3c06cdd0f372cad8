/*
 * Hands destroy-time flushing to the runtime's flushPendingRecords and suspends until that call
 * returns.
 */
package com.galvevan.core.ar.impl

internal suspend fun flushPendingOnDestroy(runtime: ArCoreRuntime) {
    runtime.flushPendingRecords()
}
