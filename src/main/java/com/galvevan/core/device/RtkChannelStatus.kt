/*
 * Holds the channel's kind, state and optional detail without any transport handle.
 */
package com.galvevan.core.device

/**
 * Handle-free status of the actual correction channel.
 */
data class RtkChannelStatus(
    val kind: RtkChannelKind,
    val state: RtkChannelState,
    val detail: String? = null,
) {
    companion object {
        val PLACEHOLDER = RtkChannelStatus(RtkChannelKind.PLACEHOLDER, RtkChannelState.NOT_CONFIGURED)
    }
}
