/*
 * Accepts a tap unless it comes within the cooldown of the last accepted tap; reset clears that
 * memory so the next tap passes.
 */
package com.galvevan.core.domain.preview

/** Debounces rapid repeat taps. */
class TapGate(private val cooldownMs: Long = DEFAULT_COOLDOWN_MS) {
    private var lastAcceptedMs: Long? = null

    fun accept(nowMs: Long): Boolean {
        val last = lastAcceptedMs
        // With last = 1000 and cooldown 250, 1200 is rejected and 1250 accepted; a time before
        // last is never blocked, and rejected taps leave last unchanged.
        val blocked = last != null && nowMs >= last && nowMs - last < cooldownMs
        if (blocked) return false
        lastAcceptedMs = nowMs
        return true
    }

    fun reset() {
        lastAcceptedMs = null
    }

    private companion object {
        const val DEFAULT_COOLDOWN_MS = 250L
    }
}
