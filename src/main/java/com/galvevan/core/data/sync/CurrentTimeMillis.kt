/*
 * Supplies wall-clock milliseconds as a plain `() -> Long` function value.
 */
package com.galvevan.core.data.sync

/** Default time source — wall-clock time. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Reads the clock on every call, so results follow system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
