/*
 * A sealed set of link events, so an exhaustive when over it needs no else branch.
 */
package com.galvevan.core.rtk.api

sealed interface TransportEvent {
    data class Connected(val deviceName: String?) : TransportEvent
    data class Disconnected(val detail: String?) : TransportEvent
    data class LinkError(val detail: String?, val cause: Throwable? = null) : TransportEvent
    data class Reconnecting(val attempt: Int, val delayMs: Long) : TransportEvent
    /**
     * Groups skipped input lines under one reason, with an optional example line.
     */
    data class LinesIgnored(
        val count: Int,
        val reason: IgnoreReason,
        val sample: String? = null
    ) : TransportEvent
}
