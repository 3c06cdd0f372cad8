/*
 * Abstracts the millisecond time source: Clock.system reads the real clock, or callers pass a
 * lambda.
 */
package com.galvevan.core.rtk.record

/** Millisecond wall clock. */
fun interface Clock {
    fun nowMs(): Long

    companion object {
        /** Real wall clock (`System.currentTimeMillis()` is already UTC since the epoch). */
        val system: Clock = Clock { java.lang.System.currentTimeMillis() }
    }
}
